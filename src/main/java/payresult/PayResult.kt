package payresult

/**
 * The two entries of the map that PayTask.payV2 returns that are handed on to JS.
 */
class PayResult(private val result: Map<String?, String?>) {
    fun resultStatus(): String? {
        // Null when the map from payV2 lacks the key; the same holds for result.
        return result["resultStatus"]
    }

    fun result(): String? {
        return result["result"]
    }
}
