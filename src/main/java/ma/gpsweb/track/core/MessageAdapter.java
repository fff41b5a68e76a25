/*
 * Shows a list of Message2 items, filling each row's sender, date and text views from the message
 * at that position.
 */
package ma.gpsweb.track.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ma.gpsweb.track.R;

public class MessageAdapter extends ArrayAdapter<Message2> {

	public MessageAdapter(Context context, int resource, ArrayList<Message2> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is passed in and inflates msg_list_view only otherwise.
		// Inflating with a null parent means the root layout parameters from the XML are not
		// applied.
		if(convertView == null){
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.msg_list_view, null);
		}
		
		Message2 message = getItem(position);
		
		if(message != null){
			TextView  fromView = (TextView) convertView.findViewById(R.id.msgReadFrom);
			TextView  dateView = (TextView) convertView.findViewById(R.id.msgReadDate);
			TextView  textView = (TextView) convertView.findViewById(R.id.msgReadText);
			
			// Each view is checked for null, so a layout missing one of these ids still fills the
			// others.
			if(fromView != null){
				fromView.setText(message.getFrom());
			}
			
			if(dateView != null){
				dateView.setText(message.getDate());
			}
			
			if(textView != null){
				textView.setText(message.getText());
			}
		}
		
		return convertView;
	}
	
}
