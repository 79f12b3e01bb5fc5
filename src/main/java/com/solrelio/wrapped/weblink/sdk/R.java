package com.solrelio.wrapped.weblink.sdk;

public final class R 
{
	private R()	{}

	public static final class anim 
	{
		private anim() {}
	}
	
	public static final class drawable 
	{
		private drawable() {}
	}

	public static final class id 
	{
		private id() {}

		public static int viewId1 = 2131361892;
		public static int viewId2 = 2131361923;
		public static int viewId3 = 2131361929;
		public static int viewId4 = 2131361938;
		public static int viewId5 = 2131361939;
		public static int viewId6 = 2131361946;
		public static int viewId7 = 2131361998;
		public static int viewId8 = 2131361999;
	}

	public static final class layout 
	{
		private layout() {}
		
		public static int layoutPrimary = 2131558449;
		public static int layoutSecondary = 2131558456;
	}

	public static final class string 
	{
		private string() {}
	}

	public static final class style
	{
		private style(){};
		public static int themeDefault = 2131755170;
	}
}
