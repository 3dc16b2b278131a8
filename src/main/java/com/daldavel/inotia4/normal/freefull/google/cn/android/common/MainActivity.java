package com.daldavel.inotia4.normal.freefull.google.cn.android.common;

import com.talsavia.ptsdk.activity.GrapeBaseActivity;

public class MainActivity extends GrapeBaseActivity {
	public String TextEncodingType = "UTF-8";
}
