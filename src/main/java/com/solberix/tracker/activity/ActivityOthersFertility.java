/*
 * Edits the fertility details of one entry: a switch for ovulated today, a cervical mucus choice
 * from five rows, and cervical position, texture and opening choices of three options each. A
 * FertilityData received in the "fertility_data" extra seeds the screen. onCreate replays its
 * stored choices through the same click handlers a tap uses, so the flags and backgrounds match.
 * Position, texture, opening and the switch write into fertilityData as they change, but the mucus
 * value is copied in only on back, when the object is returned with RESULT_OK.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.FertilityData;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityOthersFertility extends SuperActivity {
    /**
     * Three flags per group (position, texture and opening). True means that option is not
     * selected, so the next tap on it selects it; false marks the selected one. Every tap handler
     * clears the other two flags of its group, so at most one flag per group is ever false.
     */
    private boolean isP1 = true,
            isP2 = true,
            isP3 = true,
            isT1 = true,
            isT2 = true,
            isT3 = true,
            is1 = true,
            is2 = true,
            is3 = true;
    /**
     * Selected mucus row: 0 for none, 1 to 5 for dry, sticky, creamy, watery and egg. Unlike the
     * other groups, it reaches fertilityData only in onBackPressed.
     */
    private int cervicalMucusSelectedValue;
    private FertilityData fertilityData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others_fertility);
        //  This logic will take care of screen notch
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_editperiod_titlebar), (titlebar, windowInsetsCompat) -> {
            titlebar.setPadding(0, windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        // Without this extra the else branch starts from an empty FertilityData, so the later
        // setters always have an object to write to.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fertilityData = (FertilityData) bundle
                    .getSerializable("fertility_data");
        }
        // Throwaway view used to replay saved choices. Its String tag holds the stored number, for
        // example position 2 becomes tag "2", which onClickPosition then selects exactly as a tap
        // would.
        View dummyView = new View(this);
        if (fertilityData != null) {
            Switch ovulatedToday = (Switch) findViewById(R.id.toggle_ovulated_today);
            ovulatedToday.setChecked(fertilityData.isOvulatedToday());
            cervicalMucusSelectedValue = fertilityData.getCervicalMucus();
            if (cervicalMucusSelectedValue != 0) {
                updateCervicalMucusRows(true, cervicalMucusSelectedValue);
            }
            int temp1 = fertilityData.getCervicalPosition();
            // With all flags still true, replaying a non-zero value selects that option and writes
            // the same value back into fertilityData. A zero value is skipped and leaves the group
            // blank.
            if (temp1 != 0) {
                dummyView.setTag("" + temp1);
                onClickPosition(dummyView);
            }
            int temp2 = fertilityData.getCervicalTexture();
            if (temp2 != 0) {
                dummyView.setTag("" + temp2);
                onClickTexture(dummyView);
            }
            int temp3 = fertilityData.getCervicalOpening();
            if (temp3 != 0) {
                dummyView.setTag("" + temp3);
                onClickOpening(dummyView);
            }
        } else {
            fertilityData = new FertilityData();
        }
        // The listener is attached only after the restoring setChecked call, so seeding the switch
        // does not trigger it.
        Switch ovulatedToday = (Switch) findViewById(R.id.toggle_ovulated_today);
        ovulatedToday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean aChecked) {
                fertilityData.setOvulatedToday(aChecked);

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Runs from onResume, so the colours follow the current skin each time the screen returns to
     * the front.
     */
    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_editperiod_titlebar);
        setBackgroundById(R.id.button_about_back);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * The system back action and backClick both end here. The pending mucus choice is stored
     * first, then the whole object rides back on the intent that started this screen.
     */
    public void onBackPressed() {
        fertilityData.setCervicalMucus(cervicalMucusSelectedValue);
        Intent data = getIntent();
        data.putExtra("fertility_data", fertilityData);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    public void backClick(View view) {
        onBackPressed();
    }

    /**
     * The tag must parse as a number, and anything unparseable counts as 0. The shown row is
     * hidden first; a different value then becomes selected and shown, while tapping the selected
     * row clears it. Example: with 2 selected, tapping 4 hides image_sticky and shows
     * image_watery, and tapping 4 again leaves 0 with no image.
     */
    public void onClickLayout(View view) {
        int tagValue;
        try {
            tagValue = Integer.parseInt(view.getTag().toString());
        } catch (NumberFormatException e) {
            tagValue = 0;
            e.printStackTrace();
        }
        updateCervicalMucusRows(false, cervicalMucusSelectedValue);
        if (tagValue != cervicalMucusSelectedValue) {
            cervicalMucusSelectedValue = tagValue;
            updateCervicalMucusRows(true, cervicalMucusSelectedValue);
        } else {
            cervicalMucusSelectedValue = 0;
        }
    }

    /**
     * Values outside 1 to 5, including 0, match no image and change nothing.
     */
    private void updateCervicalMucusRows(boolean visible, int tagValue) {
        int imageId = 0;
        switch (tagValue) {
            case 1:
                imageId = R.id.image_dry;
                break;
            case 2:
                imageId = R.id.image_sticky;
                break;
            case 3:
                imageId = R.id.image_creamy;
                break;
            case 4:
                imageId = R.id.image_watery;
                break;
            case 5:
                imageId = R.id.image_egg;
                break;
        }
        if (imageId != 0) {
            View v = findViewById(imageId);
            if (visible) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The tag must be a String, and unparseable text counts as 0. Trace from nothing selected:
     * tapping 2 shows bg_position2, stores 2 and clears isP2. Tapping 3 next resets to
     * bg_position0 and 0, because isP2 is false, then selects 3. Tapping 3 again resets, and since
     * isP3 is false it leaves 0 while isP3 returns to true.
     */
    public void onClickPosition(View view) {
        int tagValue;
        LinearLayout aPosition = (LinearLayout) findViewById(R.id.layout_positions);
        try {
            tagValue = Integer.parseInt(((String) view.getTag()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            tagValue = 0;
        }
        if ((!isP1) || (!isP2) || (!isP3)) {
            aPosition.setBackgroundResource(R.drawable.bg_position0);
            fertilityData.setCervicalPosition(0);
        }
        switch (tagValue) {
            case 1:
                if (isP1) {
                    aPosition.setBackgroundResource(R.drawable.bg_position1);
                    fertilityData.setCervicalPosition(1);
                }
                isP1 = (!isP1);
                isP2 = true;
                isP3 = true;
                break;
            case 2:
                if (isP2) {
                    aPosition.setBackgroundResource(R.drawable.bg_position2);
                    fertilityData.setCervicalPosition(2);
                }
                isP2 = (!isP2);
                isP1 = true;
                isP3 = true;
                break;
            case 3:
                if (isP3) {
                    aPosition.setBackgroundResource(R.drawable.bg_position3);
                    fertilityData.setCervicalPosition(3);
                }
                this.isP3 = (!this.isP3);
                this.isP1 = true;
                this.isP2 = true;
                break;
        }
    }

    /**
     * Same toggle rules as onClickPosition, using the isT flags and the texture backgrounds.
     */
    public void onClickTexture(View view) {
        int tagValue;
        LinearLayout texture = (LinearLayout) findViewById(R.id.layout_texture);
        try {
            tagValue = Integer.parseInt(((String) view.getTag()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            tagValue = 0;
        }
        if ((!isT1) || (!isT2) || (!isT3)) {
            texture.setBackgroundResource(R.drawable.bg_texture0);
            fertilityData.setCervicalTexture(0);
        }
        switch (tagValue) {
            case 1:
                if (isT1) {
                    texture.setBackgroundResource(R.drawable.bg_texture1);
                    fertilityData.setCervicalTexture(1);
                }
                isT1 = (!isT1);
                isT2 = true;
                isT3 = true;
                break;
            case 2:
                if (isT2) {
                    texture.setBackgroundResource(R.drawable.bg_texture2);
                    fertilityData.setCervicalTexture(2);
                }
                isT2 = (!isT2);
                isT1 = true;
                isT3 = true;
                break;
            case 3:
                if (isT3) {
                    texture.setBackgroundResource(R.drawable.bg_texture3);
                    fertilityData.setCervicalTexture(3);
                }

                isT3 = (!isT3);
                isT1 = true;
                isT2 = true;
                break;
        }
    }

    /**
     * Same toggle rules as onClickPosition, using the is1 to is3 flags and the opening
     * backgrounds.
     */
    public void onClickOpening(View view) {
        int tagValue;
        LinearLayout opening = (LinearLayout) findViewById(R.id.layout_opening);

        try {
            tagValue = Integer.parseInt(((String) view.getTag()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            tagValue = 0;
        }
        if ((!is1) || (!is2) || (!is3)) {
            opening.setBackgroundResource(R.drawable.bg_opening0);
            fertilityData.setCervicalOpening(0);
        }
        switch (tagValue) {
            case 1:
                if (is1) {
                    opening.setBackgroundResource(R.drawable.opening1);
                    fertilityData.setCervicalOpening(1);
                }
                is1 = (!is1);
                is2 = true;
                is3 = true;
                break;
            case 2:
                if (is2) {
                    opening.setBackgroundResource(R.drawable.bg_opening2);
                    fertilityData.setCervicalOpening(2);
                }
                is2 = (!is2);
                is1 = true;
                is3 = true;
                break;

            case 3:
                if (is3) {
                    opening.setBackgroundResource(R.drawable.bg_opening3);
                    fertilityData.setCervicalOpening(3);
                }
                is3 = (!is3);
                is1 = true;
                is2 = true;
                break;
        }
    }
}
