/*
 * Provides fifty static markers, tip0 through tip49, each writing one verbose logcat entry under
 * the tag SRX whose message is its own number, so a log shows which markers ran and in what order.
 * The methods share no state and need no particular call order.
 */
package net.selvonex;

import android.util.Log;

/**
 * Only static methods are declared, so callers never need an instance.
 */
public class HackLog {
	/**
	 * Log.v writes at VERBOSE, the lowest Android log priority, so a logcat filter set to a higher
	 * level hides every one of these entries.
	 */
	public static void tip0(){Log.v("SRX","0");}
	public static void tip1(){Log.v("SRX","1");}
	public static void tip2(){Log.v("SRX","2");}
	public static void tip3(){Log.v("SRX","3");}
	public static void tip4(){Log.v("SRX","4");}
	public static void tip5(){Log.v("SRX","5");}
	public static void tip6(){Log.v("SRX","6");}
	public static void tip7(){Log.v("SRX","7");}
	public static void tip8(){Log.v("SRX","8");}
	public static void tip9(){Log.v("SRX","9");}
	public static void tip10(){Log.v("SRX","10");}
	public static void tip11(){Log.v("SRX","11");}
	public static void tip12(){Log.v("SRX","12");}
	public static void tip13(){Log.v("SRX","13");}
	public static void tip14(){Log.v("SRX","14");}
	public static void tip15(){Log.v("SRX","15");}
	public static void tip16(){Log.v("SRX","16");}
	public static void tip17(){Log.v("SRX","17");}
	public static void tip18(){Log.v("SRX","18");}
	public static void tip19(){Log.v("SRX","19");}
	public static void tip20(){Log.v("SRX","20");}
	public static void tip21(){Log.v("SRX","21");}
	public static void tip22(){Log.v("SRX","22");}
	public static void tip23(){Log.v("SRX","23");}
	public static void tip24(){Log.v("SRX","24");}
	public static void tip25(){Log.v("SRX","25");}
	public static void tip26(){Log.v("SRX","26");}
	public static void tip27(){Log.v("SRX","27");}
	public static void tip28(){Log.v("SRX","28");}
	public static void tip29(){Log.v("SRX","29");}
	public static void tip30(){Log.v("SRX","30");}
	public static void tip31(){Log.v("SRX","31");}
	public static void tip32(){Log.v("SRX","32");}
	public static void tip33(){Log.v("SRX","33");}
	public static void tip34(){Log.v("SRX","34");}
	public static void tip35(){Log.v("SRX","35");}
	public static void tip36(){Log.v("SRX","36");}
	public static void tip37(){Log.v("SRX","37");}
	public static void tip38(){Log.v("SRX","38");}
	public static void tip39(){Log.v("SRX","39");}
	public static void tip40(){Log.v("SRX","40");}
	public static void tip41(){Log.v("SRX","41");}
	public static void tip42(){Log.v("SRX","42");}
	public static void tip43(){Log.v("SRX","43");}
	public static void tip44(){Log.v("SRX","44");}
	public static void tip45(){Log.v("SRX","45");}
	public static void tip46(){Log.v("SRX","46");}
	public static void tip47(){Log.v("SRX","47");}
	public static void tip48(){Log.v("SRX","48");}
	/**
	 * tip49 is the last marker; like every other, its message string matches the number in the
	 * method name.
	 */
	public static void tip49(){Log.v("SRX","49");}
}
