/*
 * Settings screen backed by two private preference files: the AutoEq switch stores 1 or 0 under
 * dynamic_eq, and the theme spinner stores the chosen THEME_COLORS value under theme_color.
 * onCreate reads both files to set the controls before attaching the listeners, and each change is
 * committed at once.
 */
package in.ralsalia.audioeffects;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;

public class PreferencesActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener,
		AdapterView.OnItemSelectedListener {

	// in the order of R.array.theme_names; 0 keeps the default look (see AudioEffects.setTheme)
	public static final int[] THEME_COLORS = {0, 0xFF00796B, 0xFF303F9F, 0xFFC62828, 0xFF212121};

	private SharedPreferences dynaPrefs;
	private SharedPreferences themePrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		dynaPrefs = getApplicationContext().getSharedPreferences("dynamic_eq", Context.MODE_PRIVATE);
		themePrefs = getApplicationContext().getSharedPreferences("theme_color", Context.MODE_PRIVATE);
		CompoundButton autoEq = (CompoundButton) findViewById(R.id.autoeq_switch);
		// A missing value reads as 1, so AutoEq counts as on until the switch is turned off.
		autoEq.setChecked(dynaPrefs.getInt("dynamic_eq", 1) == 1);
		// The listener is attached after setChecked, so restoring the stored state does not write
		// it back.
		autoEq.setOnCheckedChangeListener(this);
		Spinner colors = (Spinner) findViewById(R.id.theme_spinner);
		// The file holds a colour, not a position, so the loop maps it back to its index; the
		// default 0 selects position 0, and a colour missing from the table leaves the spinner
		// where it starts.
		int color = themePrefs.getInt("theme_color", 0);
		for (int i = 0; i < THEME_COLORS.length; i++) {
			if (THEME_COLORS[i] == color)
				colors.setSelection(i);
		}
		colors.setOnItemSelectedListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		dynaPrefs.edit().putInt("dynamic_eq", isChecked ? 1 : 0).commit();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		// position indexes THEME_COLORS directly, so the spinner's entries must not outnumber the
		// table.
		themePrefs.edit().putInt("theme_color", THEME_COLORS[position]).commit();
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}
}
