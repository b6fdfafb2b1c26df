package com.mivorio.dev794332.app1074802;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

// The home screen, where the app starts: lists the screens of R.array.activity_000_classes by their labels and
// starts the one picked
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private final List<String> screenClassNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PackageManager packageManager = getPackageManager();
		List<CharSequence> labels = new ArrayList<CharSequence>();
		for (String className : getResources().getStringArray(R.array.activity_000_classes)) {
			try {
				labels.add(packageManager.getActivityInfo(new ComponentName(this, className), 0).loadLabel(packageManager));
				screenClassNames.add(className);
			} catch (PackageManager.NameNotFoundException e) {
				// A screen the manifest does not declare could not be started, so it is not listed.
			}
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, screenClassNames.get(position)));
	}

}
