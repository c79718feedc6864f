package dssl.client.extensions

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

/**
 * Возвращает разделитель с установленным ресурсом для рисования.
 *
 * @param context оболочка контекста для получения ресурсов
 * @param orientation ориентация разделителя
 * @param resId идентификатор ресурса для рисования
 */
fun DividerItemDecoration(context: Context, @RecyclerView.Orientation orientation: Int, @DrawableRes resId: Int) =
    DividerItemDecoration(context, orientation).apply {
        // Fails fast on a missing drawable, because setDrawable does not accept null.
        setDrawable(context.getDrawable(resId)
            ?: throw IllegalArgumentException("Illegal drawable resource id $resId."))
    }
