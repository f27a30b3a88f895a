/*
 * CoordinatorLayout behaviour that lifts its child clear of a Snackbar. It depends on any
 * SnackbarLayout. Each time that snackbar moves, it shifts the child upward and pads the child's
 * top by the same amount. When the snackbar is removed, it clears the padding and animates the
 * child back to zero translation.
 */
package app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.google.android.material.snackbar.Snackbar;

public final class PeoplePushupBehaviour extends CoordinatorLayout.Behavior<View> {

    public PeoplePushupBehaviour() {
    }

    public PeoplePushupBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // A fully shown 48px snackbar at translation 0 gives -48. While it slides in at
        // translation 48 the result is 0. The min keeps the child from ever moving down.
        final float dependencyOffset = ViewCompat.getTranslationY(dependency) - dependency.getHeight();
        final float candidateTranslation = Math.min(0f, dependencyOffset);
        // Stops any reset animation started by onDependentViewRemoved, so it cannot override the
        // translation set directly here.
        ViewCompat.animate(child).cancel();
        ViewCompat.setTranslationY(child, candidateTranslation);
        // The top padding matches the upward shift, so a -48 translation gives 48px of padding.
        // The other three sides are forced to 0.
        child.setPadding(0, -Math.round(candidateTranslation), 0, 0);
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        child.setPadding(0, 0, 0, 0);
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(child);
        animator.translationY(0f);
        animator.start();
    }

}
