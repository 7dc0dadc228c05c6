/*
 * A GridView that shows FileInfo entries either as a one-column list or a three-column grid,
 * chosen by the ExParams layout type. Callers run init once, then push lists through resetList;
 * the inner adapter reads the shared mData, mLayoutType, mSearched and mMultiSelect fields each
 * time it binds a row. Row checkboxes write back into each entry's mChecked flag, which
 * getSelectedList later gathers, and the overflow icon forwards taps to the listener given to
 * setMoreClickListener. The fast scroller's sections are the first letters of names, rebuilt on
 * every resetList.
 */
package com.ixleria.explorer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixleria.explorer.DiskBase.FileInfo;
import com.ixleria.tools.sys.TxtTools;

import java.util.ArrayList;

public class ExListView extends GridView{
    private static final boolean mDebug = false;
    private static final String TAG = "ExListView";

    private MyAdapter mAdapter = null;
    private String[] mSections = null;
    private Context mContext = null;
    /**
     * Held by reference from resetList, so the checkbox listeners change the caller's own FileInfo
     * objects.
     */
    private ArrayList<FileInfo> mData = null;

    private boolean mSearched = false;

    private ExParams mParams = null;
    private int mLayoutType = ExParams.LAYOUT_LIST;

    private boolean mMultiSelect = false;

    private AdapterView.OnItemClickListener mMoreClickListener = null;

    public ExListView(Context context, AttributeSet attrs) {
        super(context, attrs, R.style.CustomListView);
        mContext = context;
    }

    /**
     * Must run before the other public methods, because it creates mAdapter and stores mParams,
     * which they use.
     */
    public void init(boolean scrollbar, ExParams params){
        mParams = params;
        mLayoutType = mParams.getLayoutType();
        mAdapter = new MyAdapter(mContext);
        setAdapter(mAdapter);
        // LAYOUT_LIST gives one column; any other value, such as LAYOUT_TABLE, gives a
        // three-column grid.
        if(mLayoutType == ExParams.LAYOUT_LIST){
            setNumColumns(1);
        }else{
            setNumColumns(3);
        }
    }

    /**
     * Changes only this view and leaves the saved preference alone; the refresh makes getView see
     * a holder type mismatch and inflate rows in the new layout.
     */
    public void resetLayoutType(int type){
        mLayoutType = type;
        if(mLayoutType == ExParams.LAYOUT_LIST){
            setNumColumns(1);
        }else{
            setNumColumns(3);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rereads the saved layout type, so it picks up a value written earlier through
     * ExParams.setLayoutType.
     */
    public void resetLayoutType(){
        mLayoutType = mParams.getLayoutType();
        if(mLayoutType == ExParams.LAYOUT_LIST){
            setNumColumns(1);
        }else{
            setNumColumns(3);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A selidx of -1 means no saved position, and search results always start at the top. Example:
     * with 3 entries, selidx 2 selects row 2, but selidx 5 falls back to row 0.
     */
    public void resetList(ArrayList<FileInfo> list, boolean searched, int selidx){
        mSearched = searched;
        mData = list;
        mAdapter.notifyDataSetChanged();
        //如果内容被refresh了，就可能导致sectionList为空，必须要同步修改，否则滚动条出错
        reloadSections();
        if(mData != null && mData.size() > 0){
            //if selidx is default, set sel 0,
            //else there are no search item, and 有效selidx, keep selection
            if(selidx != -1 && !searched && selidx < mData.size()){
                this.setSelection(selidx);
            }else{
                this.setSelection(0);
            }
        }
    }

    /**
     * Builds one section per entry, so a name like "Music" gives "M". A null name stays null and
     * an empty name stays empty.
     */
    private void reloadSections(){
        mSections = null;
        if(mData!=null){
            mSections = new String[mData.size()];
            for(int i = 0; i<mData.size(); i++){
                mSections[i] = mData.get(i).mName;
                if(mSections[i] != null && mSections[i].length() > 0){
                    mSections[i] = mSections[i].substring(0, 1);
                }
            }
            //reset fastscroller as we changed sectionlist, and will cause exception
            //set FastScrollEnabled(false) and true to refresh
            setFastScrollEnabled(false);
            setFastScrollEnabled(true);

            // Resends the current size so the re-enabled fast scroller measures itself against
            // this view.
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    /**
     * Switches each row between a checkbox and the overflow icon; mChecked flags left over from
     * earlier selections are kept.
     */
    public void setMultiSelect(boolean b){
        mMultiSelect = b;
        mAdapter.notifyDataSetChanged();
    }

    public boolean getMultiSelect(){
        return mMultiSelect;
    }

    /**
     * Expects resetList to have supplied a list. Returns new FileInfo objects built from the
     * checked entries, in list order.
     */
    public ArrayList<FileInfo> getSelectedList(){
        ArrayList<FileInfo> list = new ArrayList<FileInfo>();
        for(int i=0; i<mData.size(); i++){
            if(mData.get(i).mChecked){
                list.add(new FileInfo(mData.get(i)));
            }
        }
        return list;
    }

    public void setMoreClickListener(AdapterView.OnItemClickListener l){
        mMoreClickListener = l;
    }

    /**
     * Reports the tap as an item click whose position is the row index; the parent, view and id
     * passed along are null, null and 0.
     */
    class MoreListener implements View.OnClickListener{
        private int mIdx = -1;
        public MoreListener(int idx){
            mIdx = idx;
        }

        public void onClick(View v){
            if(mMoreClickListener != null){
                mMoreClickListener.onItemClick(null, null, mIdx, 0);
            }
        }
    }

    /**
     * Stores the checkbox state in the entry at the bound position of mData.
     */
    class CheckListener implements CompoundButton.OnCheckedChangeListener{
        private int mIdx = -1;
        public CheckListener(int idx){
            mIdx = idx;
        }

        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked){
            mData.get(mIdx).mChecked = isChecked;
        }
    }

    /**
     * Binds mData to rows and gives the fast scroller its sections.
     */
    public class MyAdapter extends BaseAdapter implements SectionIndexer
    {
        private LayoutInflater mInflater;

        public MyAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount()
        {
            return (mData == null) ? 0 : mData.size();
        }

        /**
         * Always null, with id 0 below, so rows are identified only by position.
         */
        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * A recycled view is reused only if its holder was built for the current layout type;
         * otherwise a new row is inflated. This lets a layout switch take effect without clearing
         * the recycler.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(mData != null){
                View view = convertView;
                ViewHolder holder = null;

                if(view == null){
                    view = getConvertView(position);
                    holder = (ViewHolder) view.getTag();
                }else{
                    holder = (ViewHolder) view.getTag();
                    if(holder.type != mLayoutType){
                        view = getConvertView(position);
                        holder = (ViewHolder) view.getTag();
                    }
                }

                String name = mData.get(position).mName;
                int type = mData.get(position).mType;
                String path = mData.get(position).getRealPath();

                holder.filename.setText(name);

                // Return entries and folders use fixed icons; files get an icon looked up from the
                // name.
                if(type == ExDefine.FILETYPE_RETURN){
                    holder.img.setBackgroundResource(R.drawable.lex_file_return);
                }else if(type == ExDefine.FILETYPE_DIR){
                    holder.img.setBackgroundResource(R.drawable.lex_file_folder);
                }else{
                    holder.img.setBackgroundResource(ExFileType.getRes(name, mContext));
                }

                // With no real path, the info line is hidden. Search results show the full path,
                // files show size then date separated by a bar, and folders show only the date.
                if(path != null){
                    String tsForm = mData.get(position).mDate;
                    String lenForm = TxtTools.getSizeStr(mData.get(position).mSize);

                    if(mSearched){
                        holder.fileinfo.setText(path);
                        holder.fileinfo.setContentDescription("");
                        holder.fileinfo.setVisibility(View.VISIBLE);
                    }else if(type == ExDefine.FILETYPE_FILE){
                        holder.fileinfo.setText(lenForm + " | " + tsForm);
                        holder.fileinfo.setVisibility(View.VISIBLE);
                    }else if(type == ExDefine.FILETYPE_DIR){
                        holder.fileinfo.setText(tsForm);
                        holder.fileinfo.setVisibility(View.VISIBLE);
                    }else{
                        holder.fileinfo.setVisibility(View.GONE);
                    }
                }else{
                    holder.fileinfo.setVisibility(View.GONE);
                }

                // detach the recycled listener so it does not write into another item
                holder.checkbox.setOnCheckedChangeListener(null);
                // The return entry never offers a checkbox or overflow icon. In multi-select mode
                // the checkbox replaces the overflow icon.
                if(type == ExDefine.FILETYPE_RETURN){
                    holder.checkbox.setVisibility(View.GONE);
                    holder.more.setVisibility(View.GONE);
                }else if(mMultiSelect){
                    holder.checkbox.setVisibility(View.VISIBLE);
                    // Runs while no listener is attached, so restoring the saved state does not
                    // write back into mData.
                    holder.checkbox.setChecked(mData.get(position).mChecked);
                    holder.more.setVisibility(View.GONE);
                }else{
                    holder.checkbox.setVisibility(View.GONE);
                    holder.more.setVisibility(View.VISIBLE);
                }
                // Fresh listeners bind the row's current position, since a recycled view may have
                // shown another entry.
                holder.more.setOnClickListener(new MoreListener(position));
                holder.checkbox.setOnCheckedChangeListener(new CheckListener(position));
                return view;
            }
            // Reached only when no list is set, in which case getCount is 0.
            return convertView;
        }

        /**
         * Inflates the rect layout for list mode and the square one for grid mode, and records
         * that mode in the holder for the recycle check in getView.
         */
        private View getConvertView(int pos)
        {
            ViewHolder holder = new ViewHolder();
            View view = null;

            if (mLayoutType == ExParams.LAYOUT_LIST)
            {
                view = mInflater.inflate(R.layout.lex_item_rect, null);
            }
            else
            {
                view = mInflater.inflate(R.layout.lex_item_square, null);
            }
            holder.type = mLayoutType;

            holder.img = (ImageView) view.findViewById(R.id.img_icon);
            holder.filename = (TextView) view.findViewById(R.id.txt_name);
            holder.fileinfo = (TextView) view.findViewById(R.id.txt_info);
            holder.checkbox = (CheckBox) view.findViewById(R.id.check_item);
            holder.more = (ImageView) view.findViewById(R.id.img_more);
            holder.more.setClickable(true);
            view.setTag(holder);
            return view;
        }

        @Override
        public int getPositionForSection(int section) {
            // There is one section per row, so a section is its row's position.
            return section;
        }

        @Override
        public int getSectionForPosition(int position) {
        return 0;
        }

        /**
         * Null until resetList first sets a list.
         */
        @Override
        public Object[] getSections() {
            return mSections;
        }
    }

    /**
     * Caches a row's child views through the view tag; type records the layout the row was
     * inflated for.
     */
    public final class ViewHolder {
        public CheckBox checkbox;
        public TextView fileinfo;
        public TextView filename;
        public ImageView img;
        public ImageView more;
        public int type;    //current view type
    }
}
