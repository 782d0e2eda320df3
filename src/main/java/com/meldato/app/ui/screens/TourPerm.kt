/*
 * Lists the permission kinds an onboarding tour page can be tied to.
 */
package com.meldato.app.ui.screens

internal enum class TourPerm { Notifications, Mic, Overlay, Install }
