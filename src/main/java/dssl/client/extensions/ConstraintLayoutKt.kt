package dssl.client.extensions

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

/**
 * Клонирует состояние макета, позволяет внести изменения и применяет их.
 *
 * @param constraint лямбда с набором действий по изменению состояния макета
 */
inline fun ConstraintLayout.applyConstraint(constraint: ConstraintSet.() -> Unit) {
    val set = ConstraintSet()
    // Starts from the current constraints so the lambda only changes what it touches.
    set.clone(this)
    constraint(set)
    set.applyTo(this)
}
