/*
 * Pins two playback rules by direct calls: which Media3 MIME type mimeForStream picks from a
 * stream URL, and which PlaybackException codes isRetryableStreamError lets a player retry.
 */
package com.meldato.app.ocio

import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamRulesTest {
    @Test
    fun mimeForStreamByExtensionDefaultsToHls() {
        // Upper-case ".MPD" still gives DASH, so the extension match ignores case.
        assertEquals(MimeTypes.APPLICATION_MPD, mimeForStream("https://h/live.MPD"))
        assertEquals(MimeTypes.VIDEO_MP4, mimeForStream("https://h/v.mp4"))
        // The ".mp4" in the query does not count; the path's ".m3u8" decides.
        assertEquals(MimeTypes.APPLICATION_M3U8, mimeForStream("https://h/list.m3u8?seg=.mp4"))
        assertEquals(MimeTypes.VIDEO_WEBM, mimeForStream("https://h/v.webm"))
        assertEquals(MimeTypes.VIDEO_MATROSKA, mimeForStream("https://h/v.mkv"))
        assertEquals(MimeTypes.VIDEO_MP2T, mimeForStream("https://h/seg.ts"))
        // A path with no extension falls back to HLS.
        assertEquals(MimeTypes.APPLICATION_M3U8, mimeForStream("https://h/canal"))
    }

    @Test
    fun retryableErrorsAreLiveWindowAndIoOrParsing() {
        fun err(code: Int) = PlaybackException(null, null, code)
        assertTrue(isRetryableStreamError(err(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)))
        assertTrue(isRetryableStreamError(err(PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED)))
        // A decoder failure is not retried, unlike the live-window and manifest-parsing codes
        // above.
        assertFalse(isRetryableStreamError(err(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)))
    }
}
