/*
 * Finds a headless work fragment of the given class in the fragment manager, creating and adding
 * one if none exists. On every call it then points that fragment at the given target fragment.
 */
package com.yandex.auth.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.yandex.auth.base.BaseWorkFragment;

/**
 * Создание корректного instance работающего фрагмента с сохранением таргета
 */
public final class WorkFragmentBuilder<WorkFragment extends BaseWorkFragment> {
    private FragmentManager fragmentManager;
    private Fragment targetFragment;
    private Class<WorkFragment> fragmentClass;

    public WorkFragmentBuilder(
            FragmentManager fragmentManager,
            Fragment targetFragment,
            Class<WorkFragment> fragmentClass
    ) {
        this.fragmentManager = fragmentManager;
        this.targetFragment = targetFragment;
        this.fragmentClass = fragmentClass;
    }

    public WorkFragment getOrCreateFragment() {
        // The canonical class name is the tag, so each manager holds at most one instance per
        // class.
        String TAG = fragmentClass.getCanonicalName();
        WorkFragment workFragment = (WorkFragment) fragmentManager.findFragmentByTag(TAG);

        if (workFragment == null) {
            try {
                // Needs an accessible no-argument constructor; reflective failures are rethrown
                // unchecked.
                workFragment = fragmentClass.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            // commit() runs later, so a second call before the transaction executes does not find
            // this instance by tag.
            fragmentManager.beginTransaction().add(workFragment, TAG).commit();

        }
        // Set on every call so a recreated target replaces the old one; the request code is always
        // 0.
        workFragment.setTargetFragment(targetFragment, 0);
        return workFragment;
    }

}
