/*
 * Wraps a few Android framework calls as static methods: two nullable casts, three builder
 * factories, one bounds constructor and two empty methods, each a single call with no shared
 * state.
 */
package androidx.core.util

import android.content.ClipData
import android.graphics.ImageDecoder
import android.graphics.Insets
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.WindowInsetsAnimation

object HalfKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun toHeaderDecodedListener(o: Any?): ImageDecoder.OnHeaderDecodedListener? {
        // Null passes through because the target type is nullable, while a non-null object of
        // another type throws ClassCastException.
        return o as ImageDecoder.OnHeaderDecodedListener?
    }

    @JvmStatic
    fun toOutcomeReceiver(o: Any?): OutcomeReceiver<*, *>? {
        // Type arguments are erased, so only the OutcomeReceiver interface itself is checked.
        return o as OutcomeReceiver<*, *>?
    }

    @JvmStatic
    fun newPrecomputedTextParamsBuilder(paint: TextPaint?): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(paint)
    }

    @JvmStatic
    fun doNothing() {}

    @JvmStatic
    fun doNothingAlt() {}

    @JvmStatic
    fun newContentInfoBuilder(data: ClipData?, i: Int): ContentInfo.Builder {
        // The Int is handed to ContentInfo.Builder unchanged as its second argument.
        return ContentInfo.Builder(data, i)
    }

    @JvmStatic
    fun newContentInfoBuilderFrom(info: ContentInfo?): ContentInfo.Builder {
        return ContentInfo.Builder(info)
    }

    @JvmStatic
    fun newBounds(lowerBound: Insets?, upperBound: Insets?): WindowInsetsAnimation.Bounds {
        return WindowInsetsAnimation.Bounds(lowerBound, upperBound)
    }
}
