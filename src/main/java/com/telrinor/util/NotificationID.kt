package com.telrinor.util

import java.util.concurrent.atomic.AtomicInteger

class NotificationID {
    companion object{
        //Subsequent calls to getID always return unique integer numbers
        private val counter = AtomicInteger(0)
        fun getID(): Int {
            return counter.incrementAndGet()
        }
    }
}
