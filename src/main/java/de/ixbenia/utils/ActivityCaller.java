/*
 * Wraps either an Activity or a Fragment, whichever its constructor received, and routes starting
 * activities, context lookups and string lookups to it, checking the Activity first.
 */
package de.ixbenia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * This is a wrapper that helps to treat activities and fragments the same way.
 */
public class ActivityCaller {
		private Activity mActivity;
		private Fragment mFragment;
		
		public ActivityCaller(Activity activity) {
			mActivity = activity;
		}
		
		public ActivityCaller(Fragment fragment) {
			mFragment = fragment;
		}
		
		/**
		 * If neither was set, the call does nothing.
		 */
		public void startActivityForResult(Intent intent, int requestCode) {
			if (mActivity != null) {
				mActivity.startActivityForResult(intent, requestCode);
			} else if (mFragment != null) {
				mFragment.startActivityForResult(intent, requestCode);
			}
		}
		
		public Fragment getmFragment() {
			return mFragment;
		}
		
		public Activity getmActivity() {
			if (mActivity != null) {
				return mActivity;
			} else if (mFragment != null) {
				// Fragment.getActivity returns null while the fragment is not attached, so callers
				// may get null here too.
				return mFragment.getActivity();
			} else {
				return null;
			}
		}
		
		public Context getContext() {
			if (mActivity != null) {
				return mActivity;
			} else if (mFragment != null) {
				return mFragment.getActivity();
			} else {
				return null;
			}
		}
		
		/**
		 * Returns an empty string instead of null when neither is set.
		 */
		public String getString(int id) {
			if (mActivity != null) {
				return mActivity.getString(id);
			} else if (mFragment != null) {
				return mFragment.getString(id);
			} else {
				return "";
			}
		}
	}
