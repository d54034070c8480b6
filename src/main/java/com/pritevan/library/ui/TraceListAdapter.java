/*
 * Binds trace-log rows from a Cursor to list items and owns a TraceLogDataSource that the caller
 * opens and closes through open and close. Queries return either all logs or the logs for one
 * class name. runQueryOnBackgroundThread picks between them by whether the filter text is empty,
 * and filter calls it directly on the caller's thread.
 */
package com.pritevan.library.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.pritevan.library.R;
import com.pritevan.library.R;
import com.pritevan.library.log.TraceLogDataSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TraceListAdapter extends CursorAdapter implements Filterable {

	private LayoutInflater layoutInflater;

	private SimpleDateFormat sdf;
	private TraceLogDataSource datasource;

	public TraceListAdapter(final Context context, final Cursor cursor) {
		// false turns off automatic requery, so new cursors must be supplied by the caller through
		// changeCursor.
		super(context, cursor, false);

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Twelve-hour time with AM/PM, unlike the 24-hour pattern used in the sent report.
		sdf = new SimpleDateFormat("MM-dd hh:mm:ss a", Locale.US);
		datasource = new TraceLogDataSource(context);
	}
	
	public void open() {
		if (datasource != null) datasource.open();
	}
	
	public void close() {
		if (datasource != null) datasource.close();
	}
	
	public Cursor getAllTraceLogs() {
		return datasource.getAllTraceLogs();
	}
	
	public Cursor getTraceLogsByClassName(String className) {
		return datasource.getTraceLogsByClassName(className);
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		TextView tag = (TextView) view.findViewById(R.id.trace_tag);
		TextView classname = (TextView) view.findViewById(R.id.trace_classname);
		TextView message = (TextView) view.findViewById(R.id.trace_message);
		TextView logDate = (TextView) view.findViewById(R.id.trace_logdate);
			
		// Column indexes: 1 is the tag, 4 the time in milliseconds, 2 the class name and 3 the
		// message.
		tag.setText(cursor.getString(1));
		logDate.setText(sdf.format(new Date(cursor.getLong(4))));
		classname.setText(cursor.getString(2));
		message.setText(cursor.getString(3));
		message.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return layoutInflater.inflate(R.layout.trace_log_list_item, null);
	}
	
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		 
		// A null or empty constraint lists all logs; any other text is passed whole as the class
		// name.
		if (constraint != null && constraint.length() > 0)
			return getTraceLogsByClassName(constraint.toString());
		else
			return getAllTraceLogs(); 
	}
	
	public Cursor filter(CharSequence constraint) {
		return runQueryOnBackgroundThread(constraint);
	}
}
