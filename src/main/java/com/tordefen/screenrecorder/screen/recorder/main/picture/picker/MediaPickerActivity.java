/*
 * Lets the user pick videos, audio or images from media folders, then hands the picks back to the
 * caller as an activity result. onCreate reads the launch extras, builds the folder dropdown and
 * toolbar, and attaches one list fragment, which reports back through the listener methods here.
 * Folder loading fills the shared folder list and refreshes the done button. Checkbox changes
 * update the count on the done button. A single pick, or a done tap with at least two items, sets
 * the result and finishes. Two static listeners, installed before launch and cleared in onDestroy,
 * can intercept selection changes and single picks.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.DirectoryAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.PickerRecyclerAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaFolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment.BackHandlingFragment;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment.FragmentFactory;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment.MediaGridFragment;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment.MusicPickerFragment2;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.AudioItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.PickedMedia;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.VideoItem;
import com.tordefen.screenrecorder.screen.recorder.main.storage.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片、视频和音频的选择界面。
 */
public class MediaPickerActivity extends BaseActivity implements
		View.OnClickListener,
		PickerRecyclerAdapter.OnFolderSelectListener,
		PickerRecyclerAdapter.OnItemCheckListener,
		PickerRecyclerAdapter.OnItemClickListener,
		MediaGridFragment.OnListLoadedListener<MediaItem> {
	/**
	 * Assigned only when dataType is 1; getCurrentAdapter reads from it in that case and from
	 * pickerFragment otherwise.
	 */
	private MusicPickerFragment2 audioFragment;

	/**
	 * Called from onFolderSelect before the done button is updated; installed through a static
	 * setter, so it must be set before the activity handles selections.
	 */
	public interface OnSelectionChangeListener {
		// 第二个参数：是否为选中状态；
		// 第三个参数：所有选中的项;
		// 返回值：返回true表示拦截，完成按钮的计数不更新
		boolean onSelectionChanged(String dir, boolean selected, List<MediaItem> all);
	}

	/**
	 * Called from onItemCheck, which passes the clicked position as the type argument.
	 */
	public interface OnItemPickListener {
		// 第一个参数：点击的位置；
		// 第二个参数：点击的项；
		// 返回值：返回true表示拦截，不返回结果也不关闭页面
		boolean onItemPicked(int type, MediaItem item);
	}

    /**
     * Caps the dropdown height in rows; public and static, so a change affects every instance.
     */
    public static int maxDropdownItems = 5;

	/**
	 * Static so a caller can install them before starting the activity; onDestroy resets both to
	 * null, so each install lasts one activity run.
	 */
	private static OnSelectionChangeListener selectionListener;
	private static OnItemPickListener itemPickListener;

	public static void setSelectionListener(OnSelectionChangeListener listener) {
		selectionListener = listener;
	}

	public static void setItemPickListener(OnItemPickListener listener) {
		itemPickListener = listener;
	}

	/**
	 * Used for every dataType other than 1.
	 */
	private MediaGridFragment pickerFragment;

	private DirectoryAdapter folderAdapter;
	private ListPopupWindow folderPopup;
	private TextView dirNameText;
	private View dirSelectButton;
	/**
	 * The same list object is handed to folderAdapter, so onListLoaded refills it in place rather
	 * than replacing it.
	 */
	private List<MediaFolder> folderList = new ArrayList<>();

	/**
	 * Launch purpose from REQUEST_CODE (default 1); it only chooses which report events fire, with
	 * 1, 3, 4 and 342 handled specially.
	 */
	private int requestCode;
	/**
	 * Above 1 the done button is shown for multi-select; otherwise it is hidden and image previews
	 * open without selection.
	 */
	private int maxCount = 9;
	private int doneTextRes;
    /**
     * Chooses whether the done text is formatted with count and maximum or with the count alone.
     */
    private boolean maxRestrict;
    /**
     * Only its size is used, to seed the done button count before the list loads.
     */
    private List<String> originalMedias;

	// 0：视频，1：音频，其他：图片
	private int dataType;

	/**
	 * Receives the index and folder chosen in the popup; set in onCreate only when a fragment is
	 * created there, and while null a folder pick just relabels the views.
	 */
	private MediaGridFragment.OnItemChangedListener pickerCallback;

	/**
	 * When non-null and visible, it gets the back press first.
	 */
	private BackHandlingFragment backHandlingFragment;

    /**
     * When non-empty it fixes the toolbar title; otherwise the title follows the chosen folder.
     */
    private String toolBarTitle;

	private TextView doneText;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a launch intent there are no extras to read, so the activity closes at once.
		if (getIntent() == null) {
			finish();
			return;
		}

		// DATA_TYPE has no usable default: -1 marks it missing and aborts, since nearly every
		// later branch depends on it.
		dataType = getIntent().getIntExtra("DATA_TYPE", -1);
		if (dataType == -1) {
			throw new IllegalArgumentException("Invalid data type when enter MediaPickerActivity");
		}

		//初始化最大单次可选取数目
		maxCount = getIntent().getIntExtra("MAX_COUNT", 9);

        maxRestrict = getIntent().getBooleanExtra("MAX_RESTRICT", true);

		//完成按钮的文字资源
		// The default text takes the numbers its mode passes: count and maximum, or the count alone.
		doneTextRes = getIntent().getIntExtra("DONE_TEXT",
				maxRestrict ? R.string.__picker_done_with_count : R.string.__picker_done_without_count);

        originalMedias = getIntent().getStringArrayListExtra("ORIGINAL_MEDIAS");

        toolBarTitle = getIntent().getStringExtra("TOOL_BAR_STRING");

		//进入图片或音频等选择页面的入口
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 1);

		// The layout must be set before initFolderPopup and initToolbar look up their views.
		setContentView(R.layout.durec_media_picker_activity);

		// Image resources are the defaults and the branches swap in video or audio ones; audio
		// keeps durec_music_count for both the single and plural count text.
		int oneCountTextRes = R.string.durec_music_count;
		int countTextRes = R.string.__picker_image_count;
		int emptyRes = R.drawable.durec_picker_placeholder;
		// 根据数据类型选择目录列表使用的资源
		if (dataType == 0) {
			countTextRes = R.string.__picker_video_count;
			oneCountTextRes = R.string.__picker_video_one_count;
			emptyRes = R.drawable.durec_local_video_placeholder;
		} else if (dataType == 1) {
			emptyRes = R.drawable.durec_no_music;
			countTextRes = R.string.durec_music_count;
		} else {
			oneCountTextRes = R.string.__picker_image_one_count;
		}
		folderAdapter = new DirectoryAdapter(this, folderList, oneCountTextRes, countTextRes, emptyRes);

		// initFolderPopup needs folderAdapter; its click listener writes titleText, which
		// initToolbar assigns, but that listener only fires after both have run.
		initFolderPopup();
		initToolbar();

		String tag = FragmentFactory.getFragmentTag(dataType);
		// Audio always gets a new fragment that replaces whatever the container holds.
		if (dataType == 1) {
			audioFragment = (MusicPickerFragment2) MusicPickerFragment2.instantiate(MediaPickerActivity.this,
					MusicPickerFragment2.class.getName());
			audioFragment.setSelectListener(this);
			audioFragment.setListListener(this);
			this.pickerCallback = audioFragment;
			getSupportFragmentManager().beginTransaction().replace(R.id.container, audioFragment, tag).commitAllowingStateLoss();
			// Runs the commit immediately, so the fragment is attached before onCreate returns.
			getSupportFragmentManager().executePendingTransactions();
		} else {
			Logger.info("mpay", "no audio type");
			// An existing fragment under the tag is reused. Because onSaveInstanceState strips the
			// saved fragment state, a recreated activity normally finds none and builds one.
			pickerFragment= (MediaGridFragment) getSupportFragmentManager().findFragmentByTag(tag);
			Logger.info("mpay","picker fragment:"+pickerFragment);
			if (pickerFragment == null) {
				// The factory gets all launch extras, so it can read the same keys this activity
				// reads.
				pickerFragment = FragmentFactory.createFragment(getIntent().getExtras());
				Logger.info("mpay","picker fragment2:"+pickerFragment);
				pickerFragment.setListListener(this);
				// Roles by the casts: setItemListener gets selection changes, setSelectionListener
				// single picks, setMediaListener item clicks for preview.
				pickerFragment.setItemListener((PickerRecyclerAdapter.OnFolderSelectListener) this);
				pickerFragment.setSelectionListener((PickerRecyclerAdapter.OnItemCheckListener) this);
				pickerFragment.setMediaListener((PickerRecyclerAdapter.OnItemClickListener) this);
				this.pickerCallback = (MediaGridFragment.OnItemChangedListener) pickerFragment;
				getSupportFragmentManager().beginTransaction().replace(R.id.container, pickerFragment, tag).commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();
			}
		}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Runs whenever setContentView replaces the content, so the status bar color is applied
		// after the layout is set.
		DeviceUtils.setStatusBarColor(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Removing the support library's saved fragment key leaves nothing to restore, so after
		// recreation onCreate builds the fragment again with its listeners attached.
		if(savedInstanceState != null){
			savedInstanceState.remove("android:support:fragments");
		}
	}

	// 获取顶部默认显示标题资源文件id
	private int getDefaultTitleRes() {
		// Same split as dataType: 0 videos, 1 music, anything else images.
		int titleRes = R.string.__picker_all_image;
		if (dataType == 0) {
			titleRes = R.string.durec_all_videos;
		}
		if (dataType == 1) {
			titleRes = R.string.durec_all_music;
		}
		return titleRes;
	}

	/**
	 * Binds the folder button and builds the dropdown over folderAdapter; needs setContentView and
	 * folderAdapter done first.
	 */
	private void initFolderPopup() {
		dirSelectButton = findViewById(R.id.dir_select_btn);
		dirNameText = dirSelectButton.findViewById(R.id.file_dir);

		dirNameText.setText(getDefaultTitleRes());
		setDirButtonVisible(getIntent().getBooleanExtra("DIR_BUTTON_VISIBLE", true));

		this.folderPopup = new ListPopupWindow(getPickerActivity());
		folderPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		folderPopup.setAnchorView(dirSelectButton);
		folderPopup.setAdapter(folderAdapter);
		folderPopup.setModal(true);
		folderPopup.setBackgroundDrawable(new BitmapDrawable());
		folderPopup.setDropDownGravity(Gravity.BOTTOM);
		folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissing first also hides the cover through the dismiss listener below.
				folderPopup.dismiss();
				// position indexes folderList, the list the adapter shows.
				MediaFolder<MediaItem> f = folderList.get(position);
				// The folder's getCover value labels the button, and the title too unless a fixed
				// title was given.
				dirNameText.setText(f.getCover());
                if (TextUtils.isEmpty(toolBarTitle)) {
                    titleText.setText(f.getCover());
                }
				if (pickerCallback != null) {
					pickerCallback.onItemChanged(position, f);
				}
				// This event is sent for every folder pick, whatever the dataType.
				ReportHelper.getInstance();
				ReportHelper.reportEvent("trim_details", "video_select", null);
			}
		});

		dirSelectButton.setOnClickListener(this);

		// Hides the cover that onClick shows, on every dismissal, whether from a folder pick or a
		// second button tap.
		folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setCoverVisible(false);
			}
		});
	}

	public void setCoverVisible(boolean visible) {
		// The cover appears only when requested and COVER_VISIBLE (default true) allows it, so a
		// false extra keeps it hidden even while the popup shows.
		findViewById(R.id.__picker_cover).setVisibility(visible && getIntent().getBooleanExtra("COVER_VISIBLE", true) ? View.VISIBLE : View.GONE);
	}

	@Override
	public String getActivityAlias2() {
		// One label per dataType, with the same three-way split as getDefaultTitleRes.
		if (dataType == 0) {
			return "视频选择页面(单选)";
		} else if (dataType == 1) {
			return "音频选择页面";
		} else {
			return "图片选择页面";
		}
	}

	@Override
	public void onBackPressed() {
		// A visible back-handling fragment takes the press; the Runnable given to exit pops one
		// back stack entry if one exists, and otherwise does nothing further.
		if (backHandlingFragment != null && backHandlingFragment.isVisible()) {
			backHandlingFragment.exit(new Runnable() {
				@Override
				public void run() {
					if (getSupportFragmentManager().getBackStackEntryCount() >0) {
						getSupportFragmentManager().popBackStack();
					}
				}
			});
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Sets up the back, title and done views; onListLoaded and the folder listener later write
	 * titleText and doneText.
	 */
	private void initToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);

		toolbar.findViewById(R.id.__picker_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes without calling setResult, so the caller gets Android's default
				// canceled result unless one was set earlier.
				finish();
			}
		});

		titleText = toolbar.findViewById(R.id.__picker_title);

        if (TextUtils.isEmpty(toolBarTitle)) {
            titleText.setText(getDefaultTitleRes());
        } else {
            titleText.setText(toolBarTitle);
        }

		doneText = toolbar.findViewById(R.id.__picker_done);

		if (maxCount > 1) {
		    doneText.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            // Copies the selected items so the result list no longer tracks the adapter.
		            List<MediaItem> selected = new ArrayList<>(getCurrentAdapter().getItems());
                    // Two or more items are needed: with 1 selected a toast shows and the page
                    // stays; with 2 both are returned. Video and audio share the merge message.
                    if (selected.size() > 1) {
                        setPickedResult(selected);
                        finish();
                    } else {
                        if (dataType == 0) {
							ToastUtils.show(R.string.durec_video_merge_enable);
						} else if (dataType == 1) {
							ToastUtils.show(R.string.durec_video_merge_enable);
						} else {
							ToastUtils.show(R.string.durec_picture_stitch_enable);
						}
                    }

					// The event fires on every tap, including taps rejected by the count check.
					if (requestCode == 4) {
						ReportHelper.getInstance();
						ReportHelper.reportEvent("merge_details", "done_click", null);
					}else {
						ReportHelper.getInstance();
						ReportHelper.reportEvent("image_edit", "done_click", null);
					}
				}
            });

            doneText.setVisibility(View.VISIBLE);
            // Before loading, the count comes from ORIGINAL_MEDIAS; a missing list counts as 0.
            // The button is enabled only for a count above 1, the same rule later updates use.
            int num = originalMedias != null ?originalMedias.size() :0;
            if (num > 1) {
                doneText.setEnabled(true);
            } else {
                doneText.setEnabled(false);
            }
            if (maxRestrict) {
                // With 2 original paths and maxCount 9 the text gets (2, 9); without the
                // restriction it gets only 2.
                doneText.setText(getString(doneTextRes, num, maxCount));
            } else {
                doneText.setText(getString(doneTextRes, num));
            }
		} else {
			doneText.setVisibility(View.GONE);
		}
	}

	/**
	 * Casts every item to the class matching dataType and stores the list under SELECTED_MEDIAS; a
	 * dataType outside 0, 1 and 2 adds no list but still sets RESULT_OK.
	 */
	private void setPickedResult(List<MediaItem> selected) {
		Intent intent = new Intent();

		if (dataType == 0) {
			ArrayList<VideoItem> items = new ArrayList<>(castSelected(VideoItem.class, selected));
			intent.putParcelableArrayListExtra("SELECTED_MEDIAS", items);
		} else if (dataType == 2){
			ArrayList<PickedMedia> items = new ArrayList<>(castSelected(PickedMedia.class, selected));
			intent.putParcelableArrayListExtra("SELECTED_MEDIAS", items);
		} else if (dataType == 1) {
			ArrayList<AudioItem> items = new ArrayList<>(castSelected(AudioItem.class, selected));
			intent.putParcelableArrayListExtra("SELECTED_MEDIAS", items);
		}

		setResult(Activity.RESULT_OK, intent);
	}

	/**
	 * Class.cast throws ClassCastException for an item of another class; the raw return type lets
	 * callers wrap the result in a typed ArrayList.
	 */
	private List castSelected(Class<?> clazz, List<? extends MediaItem> selected) {
		ArrayList result = new ArrayList<>();
		for (MediaItem item : selected) {
			result.add(clazz.cast(item));
		}
		return result;
	}

	public MediaPickerActivity getPickerActivity() {
		return this;
	}

    /**
     * true sends checkbox_cancel and false sends checkbox_click, matching onFolderSelect, where
     * true lowers the count.
     */
    private void reportCheckboxClick(String scene, String type, boolean checked) {
    	String eventName = !checked ? "checkbox_click" : "checkbox_cancel";
        ReportHelper.getInstance();
        ReportHelper.reportEvent(scene, eventName, type);
    }

	public void updateFolderPopupHeight() {
		if (folderAdapter != null) {
			int count = folderAdapter.getCount();
			// One row per folder, capped: 8 folders with the cap at 5 give 5 rows, 3 give 3, and
			// none gives height 0.
			count = count >= maxDropdownItems ?maxDropdownItems : count;
			if (folderPopup != null) {
                // A dimension from the ads library's resources serves as the row height.
                folderPopup.setHeight(count * getResources().getDimensionPixelOffset(com.facebook.ads.R.dimen.abc_alert_dialog_button_bar_height));
            }
		}
	}

	@Override
	public void onClick(View v) {
		if (v == dirSelectButton) {
			if (folderPopup.isShowing()) {
				folderPopup.dismiss();
			} else {
				if (getPickerActivity() != null && !getPickerActivity().isFinishing()) {
					// Recomputed before each show, since the folder count can change after
					// loading.
					updateFolderPopupHeight();
					setCoverVisible(true);
					folderPopup.show();
				}
			}

            // For video, only request codes 3 and 4 report; other codes send nothing.
            if (dataType == 0) {
                if(requestCode == 3){
					ReportHelper.getInstance();
					ReportHelper.reportEvent("trim_details", "folder_click", "trim");
				}else if(requestCode == 4){
					ReportHelper.getInstance();
					ReportHelper.reportEvent("merge_details", "folder_click", "merge");
				}
            } else if (dataType == 1) {
				ReportHelper.getInstance();
				ReportHelper.reportEvent("trim_details", "folder_click", "music");
            } else {
				ReportHelper.getInstance();
				ReportHelper.reportEvent("image_edit", "folder_click", null);
			}
		}
	}

	// folder数据加载完成的回调方法
	@Override
	public void onListLoaded(List<MediaFolder<MediaItem>> result) {
		// A null result hides the folder button; an empty list keeps it and shows the default
		// titles.
		if (result != null) {
		    if (maxCount > 1) {
                // The adapter's selected count replaces the ORIGINAL_MEDIAS seed that initToolbar
                // used.
                PickerRecyclerAdapter adapter = getCurrentAdapter();
                int num = adapter.getSelectedCount();
                doneText.setEnabled(num > 1);
                if (maxRestrict) {
                    doneText.setText(getString(doneTextRes, num, maxCount));
                } else {
                    doneText.setText(getString(doneTextRes, num));
				}
            }
			folderList.clear();
			folderList.addAll(result);
			folderAdapter.notifyDataSetChanged();
			if (result.size() > 0) {
				// The first folder is the one shown initially.
				MediaFolder<MediaItem> mediaItem = result.get(0);
				dirNameText.setText(mediaItem.getCover());
                if (TextUtils.isEmpty(toolBarTitle)) {
                    titleText.setText(mediaItem.getCover());
                }
			} else {
				dirNameText.setText(getDefaultTitleRes());
                if (TextUtils.isEmpty(toolBarTitle)) {
                    titleText.setText(getDefaultTitleRes());
                }
			}
			// Recomputed because the folder count just changed.
			updateFolderPopupHeight();
		} else {
			dirSelectButton.setVisibility(View.GONE);
		}
	}

	// item选中状态改变的回调方法
	@Override
	public boolean onFolderSelect(String path, boolean selected, List<MediaItem> allSelected) {
		// A true selected lowers the count: with 3 in allSelected the button shows 2, with false
		// it shows 4. Returns true unless the static listener intercepted, and an interception
		// also leaves the button unchanged.
		int num = allSelected.size();

		if (requestCode == 4) {
			reportCheckboxClick("merge_details", null, selected);
		} else {
			reportCheckboxClick("image_edit", "edit", selected);
		}

		boolean intercepted = false;

		if (selectionListener != null) {
			intercepted = selectionListener.onSelectionChanged(path, selected, allSelected);
		}

		if (!intercepted) {
			updateDoneButton(selected ?num -1 :num + 1);
		}
		return !intercepted;
	}

	private void updateDoneButton(int num) {
		// Enabled only for 2 or more items, the same rule as the done tap.
		doneText.setEnabled(num > 1);
		if (maxRestrict) {
			doneText.setText(getString(doneTextRes, num, maxCount));
		} else {
			doneText.setText(getString(doneTextRes, num));
		}
	}

	// item选中的回调方法
	@Override
	public boolean onItemCheck(int position, MediaItem item) {
		// Single-pick path: the result holds only this item, or nothing when item is null.
		List<MediaItem> selected = new ArrayList<>();

		if (item != null) {
			selected.add(item);
		}

		boolean intercepted = false;

		if (itemPickListener != null) {
			intercepted = itemPickListener.onItemPicked(position, item);
		}

		// setResult comes before finish, since the result is delivered when the activity finishes.
		if (!intercepted) {
			setPickedResult(selected);
			finish();

			// Request codes other than 3, 1 and 342 send no event.
			if (requestCode == 3) {
				ReportHelper.getInstance();
				ReportHelper.reportEvent("trim_details", "video_select", null);
			} else if(requestCode == 1){
				ReportHelper.getInstance();
				ReportHelper.reportEvent("image_edit", "image_click", "image");
			}else if(requestCode == 342){
				ReportHelper.getInstance();
				ReportHelper.reportEvent("trim_details", "image_click", "picture");
			}
		}

		return !intercepted;
	}

	@Override
	public void onItemClick(View view, int pos) {
		// Only images open a preview; clicks on video or audio do nothing here.
		if (dataType == 2){
			//点击图片预览
            if (maxCount == 1) {
                // With maxCount 1 the preview just shows all current paths, starting at pos.
                ArrayList<String> list = new ArrayList<>(getCurrentAdapter().getCurrentPaths());
                MediaPreviewBuilder.create().setPaths(list).setCurrentItem(pos).start(getPickerActivity());
            } else {
                ArrayList<String> list = new ArrayList<>(getCurrentAdapter().getCurrentPaths());
                // The selected paths let the preview show and edit the selection; its answer comes
                // back under request code 927.
                ArrayList<String> paths = new ArrayList<>();
                for (MediaItem item : getCurrentAdapter().getItems()) {
                    paths.add(item.getPath());
                }
                MediaPreviewBuilder.create().setPaths(list).setCurrentItem(pos).setPreviewType(1).setSelectedPaths(paths).setMaxCount(maxCount).startForResult(getPickerActivity(), 927);
                ReportHelper.getInstance();
                ReportHelper.reportEvent("image_edit", "image_preview", null);
            }
        } else if (dataType == 1) {

        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The parameter requestCode shadows the field; 927 matches the startForResult call in
		// onItemClick.
		if (requestCode == 927 && data != null) {
			ArrayList<String> userSelectedPaths = data.getStringArrayListExtra("pathList");
			PickerRecyclerAdapter adapter = getCurrentAdapter();
			adapter.clearSelection();
			// Rebuilds the selection from pathList: clear first, then toggle each path the adapter
			// knows, so paths no longer listed are skipped.
			for (String path : userSelectedPaths) {
				MediaItem item = adapter.findItemByPath(path);
				if (item != null) {
					adapter.toggleSelection(item);
				}
			}
			adapter.notifyDataSetChanged();
			updateDoneButton(adapter.getSelectedCount());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops whatever the caller installed, so a later launch starts without listeners unless
		// they are set again.
		itemPickListener = null;
		selectionListener = null;
	}

	private PickerRecyclerAdapter getCurrentAdapter() {
		// Follows the same dataType split that decides which fragment field onCreate assigns.
		PickerRecyclerAdapter adapter = dataType == 1 ? audioFragment.getCurrentAdapter() :
                pickerFragment.getAdapter();
		return adapter;
	}

	public void setDirButtonVisible(boolean visible) {
		// Called from initFolderPopup right after dirSelectButton is found.
		dirSelectButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

}
