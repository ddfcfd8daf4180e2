/*
 * Groups a list of RiceRecord with a date and earned and donated totals, as shown on one
 * RiceSummaryAdapter card.
 */
package com.dalmetia.ricedonate.self.model;

import java.util.ArrayList;
import java.util.List;

public class RiceSummary {
	public long date = 0;
	public int earned = 0;
	public int donated = 0;
	
	public List<RiceRecord> records = new ArrayList<RiceRecord>();
}
