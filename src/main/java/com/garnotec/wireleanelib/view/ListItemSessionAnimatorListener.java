/*
 * Restores a list session row to full opacity whenever an animation ends or is cancelled, then
 * detaches itself from the view's property animator so later animations run without it.
 */
package com.garnotec.wireleanelib.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ListItemSessionAnimatorListener extends AnimatorListenerAdapter {
    final ListItemSession session;

    ListItemSessionAnimatorListener(ListItemSession session) {
        super();
        this.session = session;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        session.view.setAlpha(1.0f);
        session.view.animate().setListener(null);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        session.view.setAlpha(1.0f);
        session.view.animate().setListener(null);
    }
}
