/*
 * Shows a vertical list of note-category rows, each with an optional header title, optional text
 * and an inner grid of tappable note icons. Row order comes from noteKeys, and each key is looked
 * up in notesSummaryMap to get the category that binds the row. The selected note, the highlighted
 * icon holder and the highlight-first flag live in the outer adapter, so they are shared by the
 * inner grids of all rows. Selecting an icon in one row therefore clears the highlight in another
 * row. Taps go out through the callback: row taps, lock taps that open the join page, and
 * highlight or unhighlight of calendar icons.
 */
package com.solberix.tracker.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.CalendarNote;
import com.solberix.tracker.container.CalendarNoteCategory;
import com.solberix.tracker.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CalendarNotesSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row positions follow this list's order. A key with no entry in notesSummaryMap binds as a
     * null category, so only its header line is updated.
     */
    private final ArrayList<String> noteKeys = new ArrayList<>();
    private final Map<String, CalendarNoteCategory> notesSummaryMap = new HashMap<>();

    /**
     * May be null. Every use below checks for null before calling it.
     */
    private final CalendarNotesSummaryAdapter.CalendarNotesSummaryAdapterCallback callback;

    /**
     * When true, each icon shows its lock image, and an icon tap goes to onLoadJoinPatronPage
     * instead of changing the selection.
     */
    private boolean shouldShowLockButton;
    private final boolean shouldAllowClicks;
    /**
     * The icon holder currently drawn highlighted, in any row. It is kept so the next selection
     * can unhighlight it even when that holder belongs to a different row's grid.
     */
    private InnerRecyclerAdapter.TappableViewHolder selectedTappableViewHolder;
    /**
     * Highlight is decided by display name, not identity (see isNoteHighlighted). Inner cell binds
     * and icon taps both read and write it.
     */
    private CalendarNote selectedNote;
    /**
     * One-shot request. The first inner cell bound after it is set clears it again.
     */
    private boolean shouldHighlightingFirstTappableView;
    /**
     * Each row holder's constructor overwrites this, so it holds the most recently created row
     * view. Inner cell taps call performClick on it, and the row listener does the same thing for
     * every row.
     */
    private View parentItemView;

    public CalendarNotesSummaryAdapter(CalendarNotesSummaryAdapter.CalendarNotesSummaryAdapterCallback callback,
                                       boolean shouldAllowClicks) {
        this.callback = callback;
        this.shouldShowLockButton = false;
        this.shouldAllowClicks = shouldAllowClicks;
    }

    /**
     * Copies both collections into the adapter's own containers, so later changes to the caller's
     * lists do not reach it. Nothing is notified here, so the rows redraw only after the caller
     * notifies the adapter.
     */
    public void updateData(ArrayList<String> noteKeys, Map<String, CalendarNoteCategory> map, boolean shouldShowLockButton) {
        this.noteKeys.clear();
        this.noteKeys.addAll(noteKeys);

        this.notesSummaryMap.clear();
        this.notesSummaryMap.putAll(map);

        this.shouldShowLockButton = shouldShowLockButton;
    }

    /**
     * Clears any pending highlight-first request so this explicit selection is not replaced by the
     * first bound cell. Only the stored state changes; cells show it on their next bind.
     */
    public void setSelectedNote(CalendarNote selectedNote) {
        this.shouldHighlightingFirstTappableView = false;
        this.selectedNote = selectedNote;
    }

    /**
     * Applied during the next inner onBindViewHolder, which makes that cell's note the selected
     * note.
     */
    public void highlightFirstTappableView() {
        this.shouldHighlightingFirstTappableView = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The cast requires the inflated layout's root to be a LinearLayout; any other root throws
        // ClassCastException.
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.calendar_summary, parent, false);
        return new CalendarNotesSummaryAdapter.CalendarSummaryViewHolder(row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String key = noteKeys.get(position);
        CalendarNoteCategory summaryCategory = notesSummaryMap.get(key);
        CalendarNotesSummaryAdapter.CalendarSummaryViewHolder calendarNoteHolder =
                (CalendarNotesSummaryAdapter.CalendarSummaryViewHolder) holder;
        // The row view carries its bound category (possibly null) as its tag.
        calendarNoteHolder.itemView.setTag(summaryCategory);
        calendarNoteHolder.bind(summaryCategory, position);
    }

    @Override
    public int getItemCount() {
        return noteKeys.size();
    }

    /**
     * Names are compared case-insensitively, so a selected "Pad" also highlights a note named
     * "pad". A null on either side means not highlighted.
     */
    private boolean isNoteHighlighted(CalendarNote note) {
        if (selectedNote == null || note == null) {
            return false;
        }

        return selectedNote.getDisplayName().equalsIgnoreCase(note.getDisplayName());
    }

    /**
     * Holds one row. Each holder creates its own inner grid adapter once and reuses it on every
     * rebind.
     */
    private class CalendarSummaryViewHolder extends RecyclerView.ViewHolder {
        TextView allNoteTextView;
        ImageView headerLineImage;
        TextView headerTitleTextView;

        RecyclerView gridRecyclerView;

        private CalendarSummaryViewHolder(View itemView) {
            super(itemView);
            parentItemView = itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null && shouldAllowClicks) {
                        callback.onClickSummaryRow();
                    }
                }
            });

            allNoteTextView = itemView.findViewById(R.id.textview_allnote);
            headerLineImage = itemView.findViewById(R.id.imageview_line);
            headerTitleTextView = itemView.findViewById(R.id.textview_note_typetitle);

            gridRecyclerView = itemView.findViewById(R.id.recyclerview_inner);
            // bind later gets this adapter back with getAdapter, instead of creating a new one on
            // each bind.
            InnerRecyclerAdapter innerRecyclerAdapter = new InnerRecyclerAdapter();
            gridRecyclerView.setAdapter(innerRecyclerAdapter);
        }

        /**
         * Layout depends on the category's display type. Only the four grid types install a layout
         * manager (one or two spans). For ALL_TEXT the grid keeps whatever manager it already had.
         */
        private void bind(CalendarNoteCategory summaryCategory, int position) {
            // the first row shows no header line
            if (position == 0) {
                // INVISIBLE rather than GONE keeps the line's space, so the first row lines up
                // with the others.
                headerLineImage.setVisibility(View.INVISIBLE);
            } else {
                headerLineImage.setVisibility(View.VISIBLE);
            }

            // With no category, the rest of the row keeps whatever a previous bind left in it.
            if (summaryCategory == null) {
                return;
            }

            if (summaryCategory.shouldShowHeaderName()) {
                headerTitleTextView.setText(summaryCategory.getHeaderName());
                headerTitleTextView.setVisibility(View.VISIBLE);
            } else {
                // Hidden with INVISIBLE, so the title's space stays reserved even without a name.
                headerTitleTextView.setText("");
                headerTitleTextView.setVisibility(View.INVISIBLE);
            }

            if (summaryCategory.getDisplayType() == CalendarNoteCategory.DISPLAY_TYPE.ALL_TEXT) {
                allNoteTextView.setVisibility(View.VISIBLE);
                allNoteTextView.setText(summaryCategory.getAllTextNoteText());
                RelativeLayout.LayoutParams allNoteParams = (RelativeLayout.LayoutParams) allNoteTextView.getLayoutParams();
                // ALL_TEXT puts the full text flush at the top with a convertToPixels(30) gap
                // below. The params object is changed in place, so the margins persist into later
                // binds of this holder.
                allNoteParams.topMargin = CommonUtils.convertToPixels(0);
                allNoteParams.bottomMargin = CommonUtils.convertToPixels(30);
            } else if (summaryCategory.getDisplayType() == CalendarNoteCategory.DISPLAY_TYPE.ONE_COLUMN_GRID_ONLY) {
                allNoteTextView.setText("");
                allNoteTextView.setVisibility(View.GONE);

                // A new one-span vertical manager is made on each bind, so grid notes stack one
                // per row.
                GridLayoutManager layoutManager = new GridLayoutManager(CommonUtils.getCommonContext(), 1);
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                gridRecyclerView.setLayoutManager(layoutManager);
            } else if (summaryCategory.getDisplayType() == CalendarNoteCategory.DISPLAY_TYPE.TWO_COLUMN_GRID_ONLY) {
                allNoteTextView.setText("");
                allNoteTextView.setVisibility(View.GONE);

                // Two spans: for example, five notes fill three grid rows, the last with one cell.
                GridLayoutManager layoutManager = new GridLayoutManager(CommonUtils.getCommonContext(), 2);
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                gridRecyclerView.setLayoutManager(layoutManager);
            } else if (summaryCategory.getDisplayType() == CalendarNoteCategory.DISPLAY_TYPE.TEXT_WITH_ONE_COLUMN_GRID) {
                // getGridNoteText must not return null, since length() is called on it. Non-empty
                // text is shown above the grid with both margins reset to zero, undoing any 30 set
                // by an ALL_TEXT bind of this holder.
                String gridText = summaryCategory.getGridNoteText();
                if (gridText.length() > 0) {
                    RelativeLayout.LayoutParams allNoteParams = (RelativeLayout.LayoutParams) allNoteTextView.getLayoutParams();
                    allNoteParams.topMargin = CommonUtils.convertToPixels(0);
                    allNoteParams.bottomMargin = CommonUtils.convertToPixels(0);
                    allNoteTextView.setVisibility(View.VISIBLE);
                    allNoteTextView.setText(gridText);
                } else {
                    allNoteTextView.setVisibility(View.GONE);
                }

                GridLayoutManager layoutManager = new GridLayoutManager(CommonUtils.getCommonContext(), 1);
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                gridRecyclerView.setLayoutManager(layoutManager);
            } else if (summaryCategory.getDisplayType() == CalendarNoteCategory.DISPLAY_TYPE.TEXT_WITH_TWO_COLUMN_GRID) {
                // Same handling as the one-column text case; only the span count of 2 below
                // differs.
                String gridText = summaryCategory.getGridNoteText();
                if (gridText.length() > 0) {
                    RelativeLayout.LayoutParams allNoteParams = (RelativeLayout.LayoutParams) allNoteTextView.getLayoutParams();
                    allNoteParams.topMargin = CommonUtils.convertToPixels(0);
                    allNoteParams.bottomMargin = CommonUtils.convertToPixels(0);
                    allNoteTextView.setVisibility(View.VISIBLE);
                    allNoteTextView.setText(gridText);
                } else {
                    allNoteTextView.setVisibility(View.GONE);
                }

                GridLayoutManager layoutManager = new GridLayoutManager(CommonUtils.getCommonContext(), 2);
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                gridRecyclerView.setLayoutManager(layoutManager);
            }

            // getNotesWithButton must not return null. An empty list hides the grid entirely with
            // GONE.
            ArrayList<CalendarNote> recyclerNotes = summaryCategory.getNotesWithButton();
            if (recyclerNotes.size() > 0) {
                gridRecyclerView.setVisibility(View.VISIBLE);
            } else {
                gridRecyclerView.setVisibility(View.GONE);
            }

            InnerRecyclerAdapter innerRecyclerAdapter = (InnerRecyclerAdapter) gridRecyclerView.getAdapter();
            if (innerRecyclerAdapter == null) {
                return;
            }
            innerRecyclerAdapter.setData(recyclerNotes);
            // Rebinds every cell, so each highlight is worked out again from selectedNote or the
            // highlight-first flag.
            innerRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Grid of note icons for one row. It reads and writes the outer adapter's shared selection
     * state.
     */
    private class InnerRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<CalendarNote> noteIcons;

        private InnerRecyclerAdapter() {
            this.noteIcons = new ArrayList<>();
        }

        /**
         * Copies into this adapter's own list. The caller notifies after this call.
         */
        private void setData(ArrayList<CalendarNote> noteIcons) {
            this.noteIcons.clear();
            this.noteIcons.addAll(noteIcons);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_calendar_tappable_icon,
                    parent, false);

            return new InnerCellViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CalendarNote thisNote = noteIcons.get(position);
            // The flag is used up by whichever cell binds first, in any row. selectedNote is set
            // to this note, so a later rebind of this cell stays highlighted via isNoteHighlighted.
            if (shouldHighlightingFirstTappableView) {
                selectedNote = thisNote;
                if (callback != null) {
                    callback.highlightCalendarIcons(thisNote);
                }
                ((InnerCellViewHolder) holder).update(thisNote, true);

                // only the first bound cell gets this highlight
                shouldHighlightingFirstTappableView = false;
            } else {
                // each cell is based on a note
                boolean highlight = isNoteHighlighted(thisNote);
                ((InnerCellViewHolder) holder).update(thisNote, highlight);
            }
        }

        @Override
        public int getItemCount() {
            return noteIcons.size();
        }

        /**
         * Cell View Holder when the cell has a tap-able view
         */
        private class InnerCellViewHolder extends RecyclerView.ViewHolder {
            /**
             * Wraps the cell's views. The same instance is stored as the button's tag, so the
             * button click can find it.
             */
            private final TappableViewHolder tappableViewHolder;

            private InnerCellViewHolder(View itemView) {
                super(itemView);
                tappableViewHolder = new TappableViewHolder(itemView);

                // A tap on the cell outside its button is handed to the row, which fires
                // onClickSummaryRow when clicks are allowed.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parentItemView.performClick();
                    }
                });
            }

            /**
             * An empty note hides the cell's views with INVISIBLE, which keeps its grid slot.
             * showViews makes the lock visible before updateLockStatus, so updateLockStatus must
             * come after it to hide the lock when not needed. A highlighted cell is recorded as
             * selectedTappableViewHolder so a later tap can unhighlight it.
             */
            private void update(CalendarNote note, boolean shouldHighlight) {
                if (note.isEmpty()) {
                    tappableViewHolder.hideViews();
                } else {
                    tappableViewHolder.showViews();
                    tappableViewHolder.updateLockStatus(shouldShowLockButton);
                    tappableViewHolder.updateViewDisplayWithNote(note);
                    if (shouldHighlight) {
                        selectedTappableViewHolder = tappableViewHolder;
                        tappableViewHolder.highlightViews();
                    } else {
                        tappableViewHolder.unhighlightViews();
                    }
                }
            }
        }

        private class TappableViewHolder {
            /**
             * Set by updateViewDisplayWithNote; the button's click handler reads it to know which
             * note was tapped.
             */
            private CalendarNote noteAssigned;

            private final ImageView lockImageView;
            private final ImageButton noteImageButton;
            private final TextView nameTextView;
            private final TextView subTextView;

            private final Context context;

            private TappableViewHolder(View itemView) {
                this.context = itemView.getContext();

                this.nameTextView = itemView.findViewById(R.id.textview_note_name);
                this.subTextView = itemView.findViewById(R.id.textview_note_subtext);

                this.lockImageView = itemView.findViewById(R.id.imageView_lock_calendar);

                this.noteImageButton = itemView.findViewById(R.id.button_calendar);
                this.noteImageButton.setClickable(true);
                // Checks run in order: a locked list only opens the join page, disabled clicks do
                // nothing, and otherwise the tap toggles selection.
                this.noteImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shouldShowLockButton) {
                            if (callback != null) {
                                callback.onLoadJoinPatronPage();
                            }
                            return;
                        }

                        if (!shouldAllowClicks) {
                            return;
                        }

                        if (v != null) {
                            // The tag is this holder, set in updateButtonProperties on each
                            // non-empty bind. It stays null until the first such bind, and then
                            // the tap does nothing.
                            TappableViewHolder vpoinger = (TappableViewHolder) ((ImageButton) v).getTag();
                            if (vpoinger != null) {
                                CalendarNote noteAssigned = vpoinger.noteAssigned;
                                // Tapping the already selected note clears the whole selection.
                                // Tapping another note moves it: with A selected, tapping B
                                // unhighlights A's holder, highlights B, sets selectedNote to B
                                // and calls highlightCalendarIcons(B).
                                if (isNoteHighlighted(noteAssigned)) {
                                    if (selectedTappableViewHolder != null) {
                                        selectedTappableViewHolder.unhighlightViews();
                                    }
                                    selectedTappableViewHolder = null;
                                    selectedNote = null;

                                    if (callback != null) {
                                        callback.unhighlightCalendarIcons();
                                    }
                                } else {
                                    if (selectedTappableViewHolder != null) {
                                        selectedTappableViewHolder.unhighlightViews();
                                        selectedTappableViewHolder = null;
                                    }
                                    vpoinger.highlightViews();
                                    selectedTappableViewHolder = vpoinger;
                                    selectedNote = noteAssigned;

                                    if (callback != null) {
                                        callback.highlightCalendarIcons(noteAssigned);
                                    }
                                }
                            }
                        }
                    }
                });
            }

            private void updateLockStatus(boolean shouldShowLockButton) {
                if (shouldShowLockButton) {
                    lockImageView.setVisibility(View.VISIBLE);
                } else {
                    lockImageView.setVisibility(View.GONE);
                }
            }

            private void updateViewDisplayWithNote(CalendarNote note) {
                if (note != null) {
                    this.noteAssigned = note;
                    nameTextView.setText(note.getDisplayName());
                    updateSubTextView(note.getSubText());
                    updateButtonProperties(note.getButtonImageName());
                }
            }

            private void updateButtonProperties(String imageName) {
                if (imageName != null) {
                    Resources resources = context.getResources();
                    // Looks the drawable up by name in the app package. For example, imageName "x"
                    // resolves to drawable/x_calendar_button. getIdentifier returns 0 when no such
                    // resource exists.
                    int resId = resources.getIdentifier("drawable/" + imageName + "_calendar_button", null,
                            ApplicationPeriodTrackerLite.getInstance().getPackageName());
                    noteImageButton.setImageResource(resId);
                }

                // Set even when imageName is null, so the click handler can still find this
                // holder.
                this.noteImageButton.setTag(this);
            }

            private void updateSubTextView(String subText) {
                // subText must not be null. Empty text hides the line with GONE, so the cell
                // shrinks to the name alone.
                if (subText.length() > 0) {
                    subTextView.setText(subText);
                    subTextView.setVisibility(View.VISIBLE);
                } else {
                    subTextView.setText("");
                    subTextView.setVisibility(View.GONE);
                }
            }

            private void highlightViews() {
                noteImageButton.setSelected(true);

                // dark green #7a9e36
                nameTextView.setTextColor(Color.rgb(122, 158, 54));
                subTextView.setTextColor(Color.rgb(122, 158, 54));
            }

            /**
             * Sub text goes back to grey #919296 rather than black, matching its normal unselected
             * look.
             */
            private void unhighlightViews() {
                noteImageButton.setSelected(false);

                // black #000000
                nameTextView.setTextColor(Color.rgb(0, 0, 0));
                subTextView.setTextColor(Color.parseColor("#919296"));
            }

            /**
             * INVISIBLE, not GONE, so an empty note still takes up its cell in the grid.
             */
            private void hideViews() {
                noteImageButton.setVisibility(View.INVISIBLE);
                nameTextView.setVisibility(View.INVISIBLE);
                subTextView.setVisibility(View.INVISIBLE);
                lockImageView.setVisibility(View.INVISIBLE);
            }

            /**
             * The lock is made visible here as well; update then calls updateLockStatus to hide it
             * again when the list is not locked.
             */
            private void showViews() {
                noteImageButton.setVisibility(View.VISIBLE);
                nameTextView.setVisibility(View.VISIBLE);
                subTextView.setVisibility(View.VISIBLE);
                lockImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * highlightCalendarIcons fires when a note is selected by tap or by the highlight-first
     * request. unhighlightCalendarIcons fires when the selected note is tapped again,
     * onLoadJoinPatronPage on any icon tap while locked, and onClickSummaryRow on a row or cell
     * tap when clicks are allowed.
     */
    public interface CalendarNotesSummaryAdapterCallback {
        void highlightCalendarIcons(CalendarNote withNote);
        void unhighlightCalendarIcons();

        void onLoadJoinPatronPage();

        void onClickSummaryRow();
    }
}
