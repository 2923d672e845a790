/*
 * Subclasses the androidx FileProvider and adds no members or overrides.
 */
package com.telrinor.util

import androidx.core.content.FileProvider

class GenericFileProvider: FileProvider() {

}
