/*
 * Advances the pager by one page, or runs onFinished when already on the last page.
 */
package com.meldato.app.ui.screens

import androidx.compose.foundation.pager.PagerState

private suspend fun onboardingScreenNext(pager: PagerState, pages: List<TourPage>, onFinished: () -> Unit) {
    if (pager.currentPage < pages.lastIndex) pager.animateScrollToPage(pager.currentPage + 1) else onFinished()
}
