/*
 * Shows DialogBuilder, ProgressMask and HelpMask dialogs on a Robolectric activity and checks
 * their views and callbacks. mListener appends each which value to mClicks, so a test reads the
 * order of clicks from its string form. Each dialog is fetched with ShadowDialog.getLatestDialog
 * right after it is shown, and the main looper is idled where work is posted to it.
 */
package com.ixleria.tools.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.tools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogBuilderTest {
	private final Activity mActivity = Robolectric.setupActivity(Activity.class);
	private final List<Integer> mClicks = new ArrayList<Integer>();
	/**
	 * Shared by both list tests, so mClicks collects their clicks in order.
	 */
	private final DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			mClicks.add(which);
		}
	};

	@Test
	public void messageDialogShowsAndItsButtonCallsBack() {
		DialogBuilder build = new DialogBuilder(mActivity);
		build.setTitle("Title");
		build.setMessage("Message");
		build.setPositiveButton(android.R.string.ok, mListener);
		build.show();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		assertEquals("Message", ((TextView) dlg.findViewById(R.id.txt_msg)).getText().toString());
		// With only a positive button set, the negative one is hidden.
		assertEquals(View.GONE, dlg.findViewById(R.id.btn_negative).getVisibility());
		dlg.findViewById(R.id.btn_positive).performClick();
		assertEquals(DialogInterface.BUTTON_POSITIVE, (int) mClicks.get(0));
		// Clicking the button also dismisses the dialog.
		assertFalse(dlg.isShowing());
	}

	@Test
	public void listsCheckTheDefaultAndReportTheClickedItem() {
		DialogBuilder build = new DialogBuilder(mActivity);
		// A radio list with item 1 checked by default.
		build.setItems(new CharSequence[] { "a", "b", "c" }, DialogBuilder.LIST_TYPE_RADIO, 1, mListener);
		build.show();
		Dialog dlg = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dlg.findViewById(R.id.list);
		assertEquals(1, list.getCheckedItemPosition());
		// A list dialog without buttons hides the button row.
		assertEquals(View.GONE, dlg.findViewById(R.id.layout_btn).getVisibility());
		// Clicking an item reports its position, here 2, and closes the dialog.
		shadowOf(list).performItemClick(2);
		assertFalse(dlg.isShowing());

		List<DialogBuilder.IconItem> icons = new ArrayList<DialogBuilder.IconItem>();
		icons.add(new DialogBuilder.IconItem("add", R.drawable.ltools_add));
		// -1 as the icon id marks an item with text only.
		icons.add(new DialogBuilder.IconItem("text only", -1));
		build = new DialogBuilder(mActivity);
		build.setStyle(DialogBuilder.STYLE_BLACK);
		build.setIconItems(icons, false, mListener);
		build.show();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid);
		assertEquals(2, grid.getNumColumns());
		// Builds the view for the text-only item straight from the adapter.
		View textOnly = grid.getAdapter().getView(1, null, grid);
		// The icon view is hidden for the item with no icon.
		assertEquals(View.GONE, textOnly.findViewById(R.id.img_icon).getVisibility());
		grid.performItemClick(textOnly, 1, 1);
		// The radio click reported 2 and the grid click reported 1, in that order.
		assertEquals("[2, 1]", mClicks.toString());
	}

	@Test
	public void masksShowAndCloseOnCancelTapOrTimeout() {
		final List<String> events = new ArrayList<String>();
		// The listener receives the mask's cancel.
		Dialog mask = ProgressMask.showProgressMask(mActivity, true, false, new View.OnClickListener() {
			public void onClick(View v) {
				events.add("cancel");
			}
		});
		assertTrue(mask.isShowing());
		mask.cancel();
		shadowOf(Looper.getMainLooper()).idle();

		HelpMask help = new HelpMask(mActivity);
		help.setOnCloseClicked(new HelpMask.OnCloseListener() {
			public void onCloseClicked() {
				events.add("close");
			}
		});
		help.show(R.layout.ltools_item_icon_h);
		// The close button hides the help and calls the close listener.
		ShadowDialog.getLatestDialog().findViewById(R.id.help_close_btn).performClick();
		assertFalse(help.isShowing());
		// Passing false lets the help close on its own after a timeout.
		help.show(R.layout.ltools_item_icon_h, false);
		assertTrue(help.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		// After 12 s of looper time the help has closed by itself.
		assertFalse(help.isShowing());
		// The timeout calls the close listener too, which is why close appears twice.
		assertEquals("[cancel, close, close]", events.toString());
	}
}
