/*
 * Shows a dialog with a title and swipeable pages, where each page shows text from one typed-array
 * resource and an optional drawable from another array at the same index. newInstance stores the
 * three resource ids in the arguments, and onCreate reads them back and picks a dialog theme
 * without a title bar. onCreateView attaches a ViewPager, backed by a child-fragment adapter, and
 * a circle page indicator. onActivityCreated then loads both typed arrays and sets the title. Each
 * page reads the parent fragment's arrays by its position, so the number of pages equals the
 * length of the information array.
 */
package com.renverex.mobilebanking.fragments;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renverex.mobilebanking.virgin.R;
import com.viewpagerindicator.CirclePageIndicator;

public class VirtualCardDialogFragment extends DialogFragment {

	/**
	 * Drawables for the pages, indexed in step with mPageInformation; it stays null until
	 * onActivityCreated runs.
	 */
	private TypedArray mPageIcons;
	/**
	 * Texts for the pages; either getCount or onActivityCreated may load it first.
	 */
	private TypedArray mPageInformation;
	private int mTitleRes;
	private int mIcnArrayRes;
	private int mInfoArrayRes;

	/**
	 * The ids go into the arguments rather than the constructor, so they are restored when the
	 * system recreates the fragment with its empty constructor.
	 */
	public static VirtualCardDialogFragment newInstance(int titleRes, int icnArrayRes, int infoArrayRes) {
		VirtualCardDialogFragment vcDialogFragment = new VirtualCardDialogFragment();
		Bundle args = new Bundle();
		args.putInt("titleRes", titleRes);
		args.putInt("icnArrayRes", icnArrayRes);
		args.putInt("infoArrayRes", infoArrayRes);

		vcDialogFragment.setArguments(args);
		return vcDialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Devices at API 10 or lower have no Holo theme, so they use the plain dialog theme; both
		// branches hide the window title because the layout has its own title view.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
		} else {
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
		}

		// Without arguments each id becomes 0, which is not a valid resource id for
		// obtainTypedArray or setText.
		mTitleRes = (getArguments() != null) ? getArguments().getInt("titleRes") : 0;
		mIcnArrayRes = (getArguments() != null) ? getArguments().getInt("icnArrayRes") : 0;
		mInfoArrayRes = (getArguments() != null) ? getArguments().getInt("infoArrayRes") : 0;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainLayout = inflater.inflate(R.layout.fragment_virtual_card_dialog, container, false);

		ViewPager pager = (ViewPager) mainLayout.findViewById(R.id.vc_dialog_fragment_container);
		// Using the child fragment manager makes this dialog the owner of the pages, so
		// getParentFragment inside a page returns this dialog.
		VCDialogAdapter adapter = new VCDialogAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);

		CirclePageIndicator pageInd = (CirclePageIndicator) mainLayout.findViewById(R.id.vc_dialog_page_indicator);
		pageInd.setViewPager(pager);

		return mainLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Resources res = getActivity().getResources();

		// This runs after onCreateView has attached the adapter. It replaces the array that
		// getCount loaded first with the same one.
		mPageIcons = res.obtainTypedArray(mIcnArrayRes);
		mPageInformation = res.obtainTypedArray(mInfoArrayRes);

		TextView title = (TextView) getView().findViewById(R.id.vc_dialog_text_view_title);
		// mTitleRes is a string resource id that is passed straight to setText.
		title.setText(mTitleRes);

	}

	private class VCDialogAdapter extends FragmentPagerAdapter {

		public VCDialogAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public int getCount() {
			// getCount can be called before onActivityCreated has read the arrays. In that case it
			// loads the caller's information array so the pager has its count.
			if (mPageInformation == null) {
				mPageInformation = getActivity().getResources().obtainTypedArray(mInfoArrayRes);
			}

			return mPageInformation.length();

		}

		/**
		 * A page receives only its index and looks up its content from the parent when its view is
		 * built; for example, position 2 shows item 2 of mPageInformation and item 2 of
		 * mPageIcons.
		 */
		public Fragment getItem(int position) {
			VirtualCardDialogFragmentContent cdFrag = new VirtualCardDialogFragmentContent();
			Bundle args = new Bundle();

			args.putInt("position", position);
			cdFrag.setArguments(args);

			return cdFrag;
		}
	}

	/**
	 * A page. It reads the dialog fragment's typed arrays by position, and is public and static so
	 * the system can recreate it.
	 */
	public static class VirtualCardDialogFragmentContent extends Fragment {
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			int position = getArguments().getInt("position");
			VirtualCardDialogFragment dialog = (VirtualCardDialogFragment) getParentFragment();

			View mainLayout = inflater.inflate(R.layout.fragment_virtual_card_dialog_content, container, false);

			TextView tvDialogText = (TextView) mainLayout.findViewById(R.id.vc_dialog_text_view_information);
			ImageView ivImage = (ImageView) mainLayout.findViewById(R.id.vc_dialog_image_view_icon);

			tvDialogText.setText(dialog.mPageInformation.getString(position));
			// When the icon array has no drawable at this index, the result is null and the
			// layout's own image stays.
			if (dialog.mPageIcons.getDrawable(position) != null) {
				ivImage.setImageDrawable(dialog.mPageIcons.getDrawable(position));
			}

			return mainLayout;
		}

	}
}
