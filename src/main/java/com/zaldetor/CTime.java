package com.zaldetor;

/**
 * Time of day split into fields, down to hundredths of a second.
 */
class CTime {
	int hour;
	int minute;
	int second;
	int centisecond;

	CTime(int h, int m, int s, int cs) {
		hour = h;
		minute = m;
		second = s;
		centisecond = cs;
	}

	CTime() {
		hour = 0;
		minute = 0;
		second = 0;
		centisecond = 0;
	}

	int Centieme() {
		// Total in hundredths, e.g. 1h 2m 3s 4cs = 360000 + 12000 + 300 + 4 = 372304.
		return hour * 360000 + minute * 6000 + second * 100 + centisecond;
	}

	static int Duree(CTime t1, CTime t2) {
		// Returns t2 minus t1 in hundredths; negative when t2 is earlier, with no wrap past
		// midnight.
		return((t2.hour * 360000 + t2.minute * 6000 + t2.second * 100 + t2.centisecond) - (t1.hour * 360000 + t1.minute * 6000 + t1.second * 100 + t1.centisecond));
	}

}
