/*
 * Host side of the work-fragment pair. After the activity is created, it finds or builds the
 * worker of the class the subclass names and keeps a reference to it. Completion callbacks are
 * forwarded to handleWorkFinished. On detach, the worker's target link is cleared.
 */
package com.yandex.auth.base;

import android.os.Bundle;

import com.yandex.auth.util.WorkFragmentBuilder;

public abstract class WorkHostFragment<WorkFragment extends BaseWorkFragment> extends ProgressFragment
        implements BaseWorkFragment.WorkListener {

    public WorkFragment workFragment;

    @Override
    public final void onWorkFinished() {
        handleWorkFinished();
    }

    protected abstract void handleWorkFinished();

    protected abstract Class<WorkFragment> getWorkFragmentClass();

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        workFragment = new WorkFragmentBuilder<WorkFragment>(getFragmentManager(), this,
                getWorkFragmentClass()).getOrCreateFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (workFragment != null) {
            // Clearing the target stops the retained worker from notifying this detached host;
            // until a host becomes its target again, notifyTargetFinished does nothing.
            workFragment.setTargetFragment(null, 0);
        }
    }

}
