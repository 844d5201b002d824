/*
 * Displays a list of search results passed in the "results" intent extra. Each DbTransaction is
 * copied into an in-memory table, and its type is registered before the transaction itself. The
 * table then backs a TransListAdapter on the list view.
 */
package tw.alrodor.woofdog.easycashaccount.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.adapters.TransListAdapter;
import tw.alrodor.woofdog.easycashaccount.db.DbTableMemory;
import tw.alrodor.woofdog.easycashaccount.db.DbTransaction;

public class FindActivity extends Activity {
	/**
	 * Filled once, in setupViewComponent.
	 */
	private DbTableMemory dbTable = new DbTableMemory();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_activity);
        
        setupViewComponent();
    }
    
    private void setupViewComponent() {
    	
    	@SuppressWarnings("unchecked")
		ArrayList<DbTransaction> results = (ArrayList<DbTransaction>) getIntent().getSerializableExtra("results");
    	
    	for( DbTransaction trans : results ) {
    		// build dbTable
    		dbTable.addTransType(trans.getType());
    		dbTable.addTransaction(trans);
    	}
    	
    	TransListAdapter adapter = new TransListAdapter(this, dbTable);
    	ListView listView = (ListView) findViewById(R.id.listView);
    	listView.setAdapter(adapter);
    	
    	setTitle(R.string.titleFind);
    	
    }
}
