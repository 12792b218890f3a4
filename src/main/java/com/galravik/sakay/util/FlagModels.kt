/*
 * Holds the plain classes that MoshiAdapters parses server flag JSON into.
 */
package com.galravik.sakay.util

/**
 * The models of the JSON server flags. Those whose members no code reads yet are empty: they only
 * check that the flag is a JSON object.
 */
enum class UpdateLevel { NONE, AVAILABLE, REQUIRED }

/**
 * required is null when the key is absent from the JSON.
 */
class NeedsUpdate(val version: String, val required: Boolean?, val message: String)

class SurveyMonkeyFlags(val hash: String?)

class DriverFeedbackModel

class ExplorerFlags

class RegionalAvailability

class DefaultBusserRequests

class IkotMnlDeepLinkModel
