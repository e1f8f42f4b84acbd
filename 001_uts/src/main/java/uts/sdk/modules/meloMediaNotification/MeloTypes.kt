package uts.sdk.modules.meloMediaNotification

// The UTS type names that this module's files use unimported.
typealias string = String
typealias number = Number
typealias boolean = Boolean
