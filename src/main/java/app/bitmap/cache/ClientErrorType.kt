package app.bitmap.cache

/** Kinds of client error reports; the ordinal is the key sent to the server. */
enum class ClientErrorType {
    HYPRErrorTypeSDKInternalError,
    HYPRErrorTypeJSONParsingFailure,
    HYPRErrorTypeJsonValidation,
    HYPRErrorCollectionTypeJavaScriptEvaluation,
    HYPRErrorInvalidEndpoint,
    HYPRErrorTypePostOfferQuestionsNotSupported,
    HYPRErrorTypeCacheJournal,
    HYPRErrorTypeFailureToLoad,
    HYPRErrorTypeVastCachingAssetError,
    HYPRErrorTypeVastPlayerError,
    HYPRErrorExitingAd
}

typealias ErrorType = ClientErrorType
