/*
 * Shows a list of transactions handed over by the launching intent under "results". Each one is
 * copied, together with its type, into an in-memory table, which a TransListAdapter then renders
 * in the screen's list view.
 */
package tw.alrodor.woofdog.easycashaccount.activities.old;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.adapters.old.TransListAdapter;
import tw.alrodor.woofdog.easycashaccount.db.DbTableMemory;
import tw.alrodor.woofdog.easycashaccount.db.DbTransaction;

public class FindActivity extends Activity
{
	private DbTableMemory dbTable = new DbTableMemory();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.old_find);
		
		this.setupViewComponent();
	}

	private void setupViewComponent()
	{
		//Setup result data.
		ArrayList<DbTransaction> results = (ArrayList<DbTransaction>)this.getIntent().getSerializableExtra("results");
		
		for (DbTransaction trans : results)
		{
			// Types are added inside the same loop, one call per transaction, so a type shared by
			// several transactions is passed to addTransType more than once.
			this.dbTable.addTransType(trans.getType());
			this.dbTable.addTransaction(trans);
		}
		
		//Setup view component.
		TransListAdapter adapter = new TransListAdapter(this.dbTable, this);
		ListView listView = (ListView)this.findViewById(R.id.findListView);
		listView.setAdapter(adapter);
	}

}
