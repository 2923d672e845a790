/*
 * Wraps the Play Billing client to sell one in-app product, find out whether the user owns it, and
 * store the answer as a status flag. Calls that need product details go through loadSkuDetails
 * first. It connects the client on demand through withConnectedBillingClient, then queries the
 * product asynchronously, so the caller's work runs later in a callback. Purchase results arrive
 * in onPurchasesUpdated and are sorted in handlePurchases, acknowledged when needed and checked
 * against an RSA signature. Within this class every status write goes through changeSubStatus, and
 * one shared instance is handed out by getInstance.
 */
package com.telrinor.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Acts as its own PurchasesUpdatedListener, so the client built in init reports every purchase
 * flow result back to onPurchasesUpdated.
 */
class PlayBillingClient(application: Application): PurchasesUpdatedListener {

    /**
     * Built once in init and reused for every call. It may not be connected yet; loadSkuDetails
     * connects it on demand before querying.
     */
    private var mBillingClient: BillingClient
    /**
     * Application context lives as long as the process, so the shared instance holds no reference
     * to any Activity.
     */
    private val mContext: Context = application.applicationContext

    companion object {
        const val SKU_TYPE = BillingClient.SkuType.INAPP
        /**
         * Read-only accessor that exposes the private product id to callers without exposing the
         * constant itself.
         */
        val SKU get() = PURCHASE_SKU_NAME
        const val TAG = "PlayBillingClient"
        private const val PURCHASE_SKU_NAME = "onetime_pe"
        private const val SUBSCRIPTION_SKU_NAME = "monthly_subs_pe"
        private const val TEST_INAPP_1 = "android.test.purchased"
        private const val TEST_INAPP_2 = "android.test.canceled"
        private const val TEST_INAPP_3 = "android.test.item_unavailable"

        /**
         * KEY_FACTORY_ALGORITHM is used by generatePublicKey and SIGNATURE_ALGORITHM by
         * verifySignature; the signature check only passes if both match how the purchase data was
         * signed.
         */
        private const val KEY_FACTORY_ALGORITHM = "RSA"
        private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

        /**
         * Holds the shared instance once getInstance has created it.
         */
        private var mInstance: PlayBillingClient? = null

        /**
         * Creates the instance on the first call only. Later calls return the same object and
         * ignore the application passed in.
         */
        fun getInstance(application: Application): PlayBillingClient? {
            if (mInstance == null) {
                mInstance = PlayBillingClient(application)
            }
            return mInstance
        }
    }

    init {
        // The billing library refuses to build a client unless enablePendingPurchases is called,
        // so this step cannot be dropped.
        mBillingClient = BillingClient.newBuilder(application.applicationContext)
            .setListener(this).enablePendingPurchases().build()
    }

    /**
     * Only an OK result reaches handlePurchases, and ITEM_ALREADY_OWNED is only logged. Any other
     * code, such as a cancelled flow, an error or a null result, is ignored and leaves the stored
     * status unchanged.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        when (billingResult?.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                handlePurchases(purchases)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(TAG, "Item is already owned")
            }
        }
    }

    /**
     * Loads the one-time product's details first, which also makes sure the client is connected.
     * Only if that succeeds are owned purchases of both types checked. The user counts as entitled
     * if either check passes; for example, no subscription (false) plus a verified in-app purchase
     * (true) stores true. If the lookup fails, nothing is written.
     */
    fun checkSubscriptionStatus() {
        loadSkuDetails(PURCHASE_SKU_NAME, { subDetailsList ->
            if (subDetailsList.isNotEmpty()) {
                val subStatus = checkStatus(BillingClient.SkuType.SUBS, SUBSCRIPTION_SKU_NAME)
                val iapStatus = checkStatus(BillingClient.SkuType.INAPP, PURCHASE_SKU_NAME)
                changeSubStatus(subStatus || iapStatus)
            } else {
                Log.e(TAG, "Cannot find iap $PURCHASE_SKU_NAME")
            }
        }) { Log.e(TAG, it) }
    }

    /**
     * Returns true only for the first purchase whose sku matches skuName, and only if that
     * purchase is PURCHASED, already acknowledged and carries a valid signature. A pending or
     * unacknowledged purchase, no match, or a failed query all give false.
     */
    private fun checkStatus(skuType: String, skuName: String): Boolean {
        // Synchronous query that returns the purchases the Play Store has cached on the device,
        // without waiting for a network round trip.
        val purchaseResult = mBillingClient.queryPurchases(skuType)
        var subStatus = false
        val purchasesList: List<Purchase>?
        if (purchaseResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchasesList = purchaseResult.purchasesList
            if (purchasesList.isNotEmpty()) {
                for (purchase in purchasesList) {
                    if (purchase.sku == skuName) {
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged) {
                            subStatus = verifyPurchase(purchase.originalJson, purchase.signature)
                        }
                        // Stops at the first matching sku, so at most one purchase per product is
                        // ever verified.
                        break
                    }
                }
            }
        } else {
            Log.e(TAG, "Cannot check purchases status")
        }
        return subStatus
    }

    /**
     * Single-product variant that checks in-app purchases only. An empty purchase list writes
     * false, while a failed query writes nothing and keeps the old status.
     */
    fun checkSubscriptionStatus_old() {
        loadSkuDetails(PURCHASE_SKU_NAME, { subDetailsList ->
            if (subDetailsList.isNotEmpty()) {
                val purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
                var subStatus = false
                val purchasesList: List<Purchase>?
                if (purchaseResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    purchasesList = purchaseResult.purchasesList
                    if (purchasesList.isNotEmpty()) {
                        for (purchase in purchasesList) {
                            if (purchase.sku == PURCHASE_SKU_NAME) {
                                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged) {
                                    subStatus =
                                        verifyPurchase(purchase.originalJson, purchase.signature)
                                }
                                break
                            }
                        }
                        changeSubStatus(subStatus)
                    } else {
                        changeSubStatus(false)
                    }
                } else {
                    Log.e(TAG, "Cannot check purchases status")
                }
            } else {
                Log.e(TAG, "Cannot find iap $PURCHASE_SKU_NAME")
            }
        }) { Log.e(TAG, it) }
    }

    /**
     * Loads the details of the in-app product (type INAPP, whatever the method name says) and
     * launches the purchase screen for it. An OK launch result only means the screen opened; the
     * outcome of the purchase arrives later in onPurchasesUpdated. Every failure path reports a
     * message through onFail.
     */
    fun buySubscription(activity: Activity, onFail: (msg: String) -> Unit) {
        loadSkuDetails(PURCHASE_SKU_NAME, { subDetailsList ->
            if (subDetailsList.isNotEmpty()) {
                // Only one sku was requested, and loadSkuDetails passes on only non-empty lists,
                // so the first entry is that product.
                val details = subDetailsList.first()

                val subFlowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build()
                val sendFlowResult = mBillingClient.launchBillingFlow(activity, subFlowParams)
                if (sendFlowResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Start billing flow - OK")
                } else if (sendFlowResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    onFail("Item already owned")
                    Log.d(TAG, "Item already owned")
                } else {
                    onFail("Cannot purchase this subscription")
                    Log.e(TAG, "Cannot purchase subscription: ${sendFlowResult.responseCode}")
                }
            } else {
                onFail("Cannot find iap $PURCHASE_SKU_NAME")
                Log.e(TAG, "Cannot find iap $PURCHASE_SKU_NAME")
            }
        }) {
            onFail(it)
            Log.e(TAG, it)
        }
    }

    /**
     * Same flow as buySubscription, but it first asks the client whether the SUBSCRIPTIONS feature
     * is supported. If the answer is not OK, it reports through onFail without loading details or
     * launching anything.
     */
    fun buySubscription_old(activity: Activity, onFail: (msg: String) -> Unit) {
        val supportResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (supportResult.responseCode == BillingClient.BillingResponseCode.OK) {
            loadSkuDetails(PURCHASE_SKU_NAME, { subDetailsList ->
                if (subDetailsList.isNotEmpty()) {
                    val details = subDetailsList.first()

                    val subFlowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build()
                    val sendFlowResult = mBillingClient.launchBillingFlow(activity, subFlowParams)
                    if (sendFlowResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Start billing flow - OK")
                    } else if (sendFlowResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        onFail("Item already owned")
                        Log.d(TAG, "Item already owned")
                    } else {
                        onFail("Cannot purchase this subscription")
                        Log.e(TAG, "Cannot purchase subscription: ${sendFlowResult.responseCode}")
                    }
                } else {
                    onFail("Cannot find iap $PURCHASE_SKU_NAME")
                    Log.e(TAG, "Cannot find iap $PURCHASE_SKU_NAME")
                }
            }) {
                onFail(it)
                Log.e(TAG, it)
            }
        } else {
            onFail("Subscriptions are not supported for your device")
        }
    }

    /**
     * Finds the given sku among cached in-app purchases and consumes it only if it is PURCHASED,
     * which lets the product be bought again. A missing or pending purchase is only logged. onFail
     * fires only when the query fails or consumption returns an error, and a successful consume is
     * silent.
     */
    fun consumePurchase(sku: String, onFail: (msg: String) -> Unit) {
        val purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        var isPurchased = false
        var purchase: Purchase? = null
        val purchasesList: List<Purchase>?
        if (purchaseResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchasesList = purchaseResult.purchasesList
            if (purchasesList.isNotEmpty()) {
                for (item in purchasesList) {
                    if (item.sku == sku) {
                        if (item.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            isPurchased = true
                            purchase = item
                        }
                        // Only the first purchase with a matching sku is considered, even if it
                        // turns out not to be in the PURCHASED state.
                        break
                    }
                }
                if (isPurchased) {
                    // isPurchased becomes true only in the same branch that assigns purchase, so
                    // the non-null assertion holds here.
                    val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase!!.purchaseToken)
                        .setDeveloperPayload(purchase.developerPayload)
                        .build()
                    // The consume result arrives asynchronously, so onFail may be called after
                    // this method has returned.
                    mBillingClient.consumeAsync(
                        consumeParams
                    ) { result: BillingResult, _: String? ->
                        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                            onFail("Cannot consume purchase: ${result.responseCode}")
                        }
                    }
                } else {
                    Log.d(TAG, "No such purchases found")
                }
            } else {
                Log.d(TAG, "No such purchases found")
            }
        } else {
            Log.e(TAG, "Cannot check purchases status")
            onFail("Cannot check purchases status")
        }
    }

    /**
     * Runs onSuccess at once if the client is ready. Otherwise it starts a connection and runs
     * onSuccess or onFailed when setup finishes. A disconnect reported later also calls onFailed,
     * even if onSuccess already ran for that connection.
     */
    private fun withConnectedBillingClient(
        onSuccess: () -> Unit,
        onFailed: () -> Unit
    ) {
        if (mBillingClient.isReady) {
            onSuccess()
        } else {
            mBillingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult?) {
                    // A null result is treated the same as a failed setup.
                    if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        onSuccess()
                    } else {
                        Log.e(
                            TAG,
                            "Failed to finish billing client setup: ${billingResult?.responseCode}, ${billingResult?.debugMessage}"
                        )
                        onFailed()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    Log.e(TAG, "Billing service disconnected")
                    onFailed()
                }
            })
        }
    }

    /**
     * Always queries the INAPP type, whatever product name is passed. An empty result is turned
     * into a failure, so onSuccess always receives a non-empty list. For skuName "onetime_pe", the
     * failure message is "Cannot find iap onetime_pe".
     */
    private fun loadSkuDetails(skuName: String, onSuccess: (List<SkuDetails>) -> Unit, onFail: (msg: String) -> Unit) {
        val skuList = ArrayList<String>()
        skuList.add(skuName)
        // The params builder is kept and only built inside the connected callback, once the client
        // can accept the query.
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

        withConnectedBillingClient(
            onSuccess = {
                // Query the SKU details async
                mBillingClient.querySkuDetailsAsync(params.build()
                ) { billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails> ->
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Cannot find iap $PURCHASE_SKU_NAME")
                        onFail("Cannot find iap $skuName")
                    } else {
                        if (skuDetailsList.isNotEmpty()) {
                            onSuccess(skuDetailsList)
                        } else {
                            Log.e(TAG, "Cannot find iap $PURCHASE_SKU_NAME")
                            onFail("Cannot find iap $skuName")
                        }
                    }
                }
            },
            onFailed = {
                onFail("Failed to connect")
            }
        )
    }

    /**
     * Picks the matching purchases out of the list and uses them to decide the stored status.
     * subStatus is true only for an acknowledged subPurchase with a valid signature. It is the
     * value written whenever the in-app purchase does not settle entitlement: absent, not
     * PURCHASED, unverified, or not acknowledged. A null or empty list writes nothing.
     */
    private fun handlePurchases(purchases: List<Purchase>?) {
        if (purchases != null && purchases.isNotEmpty()) {
            var iapPurchase: Purchase? = null
            var subPurchase: Purchase? = null
            // A later purchase with the same sku overwrites an earlier one, so the last match
            // wins.
            for (purchase in purchases) {
                if (purchase.sku == PURCHASE_SKU_NAME) {
                    iapPurchase = purchase
                    continue
                }
                if (purchase.sku == PURCHASE_SKU_NAME) {
                    subPurchase = purchase
                    continue
                }
            }
            val subStatus = if (subPurchase != null && subPurchase.isAcknowledged) {
                verifyPurchase(subPurchase.originalJson, subPurchase.signature)
            } else {
                false
            }
            // A PENDING purchase fails this check and falls through to write subStatus, so
            // entitlement waits until payment completes.
            if (iapPurchase != null && iapPurchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // Play refunds purchases that are not acknowledged within three days, so a fresh
                // purchase is acknowledged first. Its status is written only inside the
                // asynchronous callback; until that runs, the stored flag keeps its old value.
                if (!iapPurchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(iapPurchase.purchaseToken)
                        .setDeveloperPayload(iapPurchase.developerPayload)
                    mBillingClient.acknowledgePurchase(
                        acknowledgePurchaseParams.build()
                    ) { billingResult ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "Purchase was acknowledged")
                            // The signature is checked only after a successful acknowledgement. A
                            // verified in-app purchase stores true whatever subStatus is.
                            if (verifyPurchase(
                                    iapPurchase.originalJson,
                                    iapPurchase.signature
                                )
                            ) {
                                changeSubStatus(true)
                                Log.d(TAG, "Purchase is verified")
                            } else {
                                changeSubStatus(subStatus)
                                Log.d(TAG, "Purchase is not verified")
                            }
                        } else {
                            Log.e(TAG, "Cannot acknowledge purchase")
                            changeSubStatus(subStatus)
                        }
                    }
                } else {
                    // Already-acknowledged purchases skip straight to a synchronous signature
                    // check.
                    val result = verifyPurchase(
                        iapPurchase.originalJson,
                        iapPurchase.signature
                    )
                    if (!result) {
                        changeSubStatus(subStatus)
                        Log.d(TAG, "Purchase is not verified")
                    } else {
                        changeSubStatus(true)
                        Log.d(TAG, "Purchase is verified")
                    }
                }
            } else {
                changeSubStatus(subStatus)
            }
        }
    }

    /**
     * Single-product variant. It takes the first purchase matching PURCHASE_SKU_NAME and writes
     * false for every outcome that is not a verified PURCHASED item, including a failed
     * acknowledgement. A null or empty list writes nothing.
     */
    private fun handlePurchases_old(purchases: List<Purchase>?) {
        if (purchases != null && purchases.isNotEmpty()) {
            var purchase: Purchase? = null
            for (item in purchases) {
                if (item.sku == PURCHASE_SKU_NAME) {
                    purchase = item
                    break
                }
            }
            if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .setDeveloperPayload(purchase.developerPayload)
                    mBillingClient.acknowledgePurchase(
                        acknowledgePurchaseParams.build()
                    ) { billingResult ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "Purchase was acknowledged")
                            if (verifyPurchase(purchase.originalJson, purchase.signature)) {
                                changeSubStatus(true)
                                Log.d(TAG, "Purchase is verified")
                            } else {
                                changeSubStatus(false)
                                Log.d(TAG, "Purchase is not verified")
                            }
                        } else {
                            Log.e(TAG, "Cannot acknowledge purchase")
                            changeSubStatus(false)
                        }
                    }
                } else {
                    val result = verifyPurchase(
                        purchase.originalJson,
                        purchase.signature
                    )
                    if (!result) {
                        changeSubStatus(false)
                        Log.d(TAG, "Purchase is not verified")
                    } else {
                        changeSubStatus(true)
                        Log.d(TAG, "Purchase is verified")
                    }
                }
            } else {
                changeSubStatus(false)
            }
        }
    }

    /**
     * Reads the old value before writing so that the comparison sees the previous state. The new
     * value is always written, but ad preferences are refreshed only on a change. Example: stored
     * false, new true writes and refreshes; stored true, new true writes only. The refresh is
     * skipped if AdmobHelper.getInstance yields null.
     */
    private fun changeSubStatus(status: Boolean) {
        val oldStatus = CustomizationHelper.getSubStatus(mContext)
        CustomizationHelper.setSubStatus(status, mContext)
        if (oldStatus != status) {
            AdmobHelper.getInstance(mContext)?.updateAdmobPrefs(mContext)
        }
    }

    /**
     * Checks the purchase data against the embedded public key. Every exception is turned into
     * false, so callers only ever see a boolean, while the log line tells the causes apart.
     */
    private fun verifyPurchase(signedData: String, signature: String): Boolean {
        return try {
            // Base64 text that generatePublicKey parses as an X.509 RSA public key; it is decoded
            // again on every verification.
            val encodedPublicKey =
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhuMWcQ94a8ofXRQncSzgMLcuUbjAGF5ZBcGqeKkNSwaG3vsCv/W5ACB/IgSxPcjWJghUstwe+yroyCQdHevoxAPze0WuN1Pp8dsl6HpG+d1pE3AHYkCMmykDwj5E6bYaH3esSiW8fLg8ZypIv9k3O63h3LrERO0qN77DHcngIxyhikanq+IGgKsXle33HAc5nDnXcGTxmjz5F7kTfPF3ADAjVYCUKQ6OiYeK0pXB5u/KSC63SHmOQf92kqVsiuj70Z8s5klOW++G8RTSzgS15c8T9GLl+cbB/FZJAs8jbz4tv4+LbwrIKvDgOsZrtiDy/H/rWwoN2VdRF9Dfk8IFDQIDAQAB"
            verify(encodedPublicKey, signedData, signature)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Purchase verification failed: missing data")
            e.printStackTrace()
            false
        } catch (e: NoSuchAlgorithmException) {
            Log.e(TAG, "Wrong algorithm")
            e.printStackTrace()
            false
        } catch (e: InvalidKeySpecException) {
            Log.e(TAG, "Invalid key specification")
            e.printStackTrace()
            false
        } catch (e: InvalidKeyException) {
            Log.e(TAG, "Invalid key specification")
            e.printStackTrace()
            false
        } catch (e: SignatureException) {
            Log.e(TAG, "Signature exception")
            e.printStackTrace()
            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @Throws(
        IllegalArgumentException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        InvalidKeyException::class,
        SignatureException::class
    )
    /**
     * TextUtils.isEmpty is true for null or "", so any missing input throws
     * IllegalArgumentException, which verifyPurchase logs as missing data. Otherwise the key is
     * parsed and the signature checked.
     */
    private fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
            TextUtils.isEmpty(signature)
        ) {
            throw IllegalArgumentException("Purchase verification failed: missing data")
        }
        val key = generatePublicKey(base64PublicKey)
        return verifySignature(key, signedData, signature)
    }

    /**
     * Decodes the Base64 text and builds an RSA public key from it. Malformed Base64 throws
     * IllegalArgumentException, and bytes that are not an X.509 SubjectPublicKeyInfo structure
     * throw InvalidKeySpecException.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey =
            Base64.decode(encodedPublicKey, Base64.DEFAULT)
        val keyFactory =
            KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
        return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
    }

    /**
     * Decodes the Base64 signature, feeds signedData to SHA1withRSA under the public key, and
     * compares. A plain mismatch returns false with a log line instead of throwing. The listed
     * exceptions are rethrown so that verifyPurchase can log their cause, and any other exception
     * returns false.
     */
    @Throws(
        IllegalArgumentException::class,
        NoSuchAlgorithmException::class,
        InvalidKeyException::class,
        SignatureException::class
    )
    private fun verifySignature(
        publicKey: PublicKey,
        signedData: String,
        signature: String
    ): Boolean {
        return try {
            val decodedSignature =
                Base64.decode(signature, Base64.DEFAULT)
            val signatureAlgorithm =
                Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureAlgorithm.initVerify(publicKey)
            // Kotlin's toByteArray encodes as UTF-8, and the bytes must match the signed purchase
            // JSON exactly; any change to originalJson, even whitespace, fails the check.
            signatureAlgorithm.update(signedData.toByteArray())
            // verify returns false for a signature that does not match, and throws
            // SignatureException if the signature bytes cannot be processed.
            if (!signatureAlgorithm.verify(decodedSignature)) {
                Log.e(TAG, "Signature verification failed")
                return false
            }
            true
        } catch (e: IllegalArgumentException) {
            // rethrow exception
            throw e
        } catch (e: NoSuchAlgorithmException) {
            throw e
        } catch (e: InvalidKeyException) {
            throw e
        } catch (e: SignatureException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
