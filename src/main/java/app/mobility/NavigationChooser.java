/*
 * Lists predicted destinations passed in the launch intent. When one is tapped, it opens that
 * destination with an intent built from the matching command and action, then closes. The
 * commands, address and actions extras are parallel arrays indexed by list position. Opening and
 * each selection are reported by starting a new thread on one shared query task, whose type text
 * is set just before each start.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Calendar;

public class NavigationChooser extends ListActivity{
	private String[] commands = null;
	String[] addresses = null;
	private String[] actions = null;
	private Thread thread = null;
	NavigationChooser self;
	private DirectoryResolver directoryResolver;
	private ServerQueryTask queryTask;
	String[] debugInfo = null;
	private ArrayAdapter<String> adapter = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    this.directoryResolver = new DirectoryResolver();
	    this.queryTask = new ServerQueryTask(directoryResolver.resolve(getBaseContext()), MobilityService.versionName);


	    Resources Res = getResources();
	    String resPkg = getApplicationContext().getPackageName();

	    // The title resource is looked up by name at run time, so a missing destinations_title
	    // string makes getString throw.
	    String ResId = resPkg + ":" + "string" + "/" + "destinations_title";

	    String title = Res.getString(getApplicationContext().getResources().getIdentifier(ResId, null, null));
	    setTitle(title);
	    setTitleColor (Color.GRAY);

	    self = this;

	    Bundle extras = getIntent().getExtras();

	    if (extras != null) {

	    	commands = getIntent().getExtras().getStringArray("commands");
	    	addresses = getIntent().getExtras().getStringArray("address");
	    	actions = getIntent().getExtras().getStringArray("actions");
	    	debugInfo = getIntent().getExtras().getStringArray("debug");
	    	long tstamp = getIntent().getExtras().getLong("time");
	    	Calendar now = Calendar.getInstance();
	    	now.setTimeInMillis(tstamp);
	    	int hour = now.get(Calendar.HOUR_OF_DAY);
	    	int minutes = now.get(Calendar.MINUTE);

	    	int dow = now.get(Calendar.DAY_OF_WEEK);
	    	// DAY_OF_WEEK runs from 1 for Sunday to 7, so entry 0 only pads the array.
	    	String []days={"SUNDAY","SUNDAY","MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY"};

	    	// Minutes are not zero-padded, so 9:05 shows as 9:5.
	    	setTitle(days[dow] + " "+hour+":"+minutes);

	    	// Without all three arrays no adapter is set, so the list stays empty and
	    	// onListItemClick, which indexes all three, is not reached.
	    	if(commands != null && addresses != null && actions != null )
	    	{
	    		queryTask.type = "DebugPrediction NotificationPressed";
	    		thread = new Thread(queryTask);
	    		thread.start();


	    		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, addresses);
	    		setListAdapter(adapter);
	    	}


	    	getListView().setOnItemLongClickListener(new LongClickHandler(this));
	    }
	}

	@Override

	protected void onListItemClick(ListView list, View v, int position, long id) {
	   super.onListItemClick(list, v, position, id);

	   String command = commands[position];
	   String action = actions[position];
	   queryTask.type =  "DebugPrediction UserSelectedDestination " + addresses[position];

	   thread = new Thread(queryTask);
	   thread.start();

	   if(command != null && action != null)
	   {

		   // command becomes the intent's data URI; NEW_TASK is needed to start an activity in its
		   // own task, and CLEAR_TOP drops activities above an existing instance.
		   Intent dstIntent = new Intent(action, Uri.parse(command));
		   dstIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   dstIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   startActivity(dstIntent);
	   }
	   // finish runs whether or not a destination was launched.
	   finish();

	}

}
