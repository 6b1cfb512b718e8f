/*
 * Checks that the tabular task hands customer rows, one at a time, to Take units under the row
 * argument. Each unit writes id, name, born and vip into Db.trail, and only rows 1 to 3 are
 * expected there.
 */
package com.velvora.task.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvora.task.ExecuteUnit;
import com.velvora.task.dpx.recordset.Record;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TabularReaderProducer feeds a pool one row of a db: URI at a time. */
class TabularReaderProducerTest {
	/** Notes the row it is given under the pool's start argument. */
	public static class Take extends ExecuteUnit {
		@Override
		public int execute() {
			Record r = (Record) getTaskArgument("row");
			// Subtracting the epoch parsed the same way leaves the milliseconds after midnight, so
			// ann's 00:00:01 gives 1000; null values print as "null".
			Db.trail.add(r.getField(r.indexOf("id")).getInt() + ":" + r.getField(r.indexOf("name")).getString() + ":"
					+ (r.getField(r.indexOf("born")).getDate().getTime() - Timestamp.valueOf("1970-01-01 00:00:00").getTime()) + ":" + r.getField(r.indexOf("vip")).getValue());
			return 1;
		}
	}

	@BeforeAll
	static void init() throws Exception {
		Db.init();
		Db.update("create table customer(id int, name varchar(20), born timestamp, vip boolean)");
		// Row 2 has a null name and row 3 a null vip, which the trail must show as "null".
		Db.update("insert into customer values (1,'ann',timestamp '1970-01-01 00:00:01',true),(2,null,timestamp '1970-01-01 00:00:02',false),"
				+ "(3,'cy',timestamp '1970-01-01 00:00:03',null),(4,'dee',timestamp '1970-01-01 00:00:04',true)");
	}

	@Test
	void oneTaskPerRowUpToMaxRows() {
		assertEquals(0, Db.run("tabular"));
		// Rows run as separate pooled tasks in no fixed order, so the trail is sorted before it is
		// compared.
		assertEquals(List.of("1:ann:1000:true", "2:null:2000:false", "3:cy:3000:null"), Db.trail.stream().sorted().toList());
	}
}
