/*
 * Maps a UI node to one of a fixed set of element kinds, each with lowercase name fragments and
 * optional exact class names. fromAttributes tries defaultValue as a constant name first, then an
 * exact match of name against class names, then a fragment search in the lowercased nodeName.
 * UIAView is the fallback at every stage.
 */
package com.torlelin.image.agent.appiphone.uinative;

public enum IosElementType {
	UIASwitch(new String[]{"switch"}, new String[]{"UISwitch"}),
	UIAStaticText(new String[]{"statictext"}, null),
	UIANavigationBar(new String[]{"navigationbar"},null),
	UIATableCell(new String[]{"cell"},null),
	UIATable(new String[]{"table"},null),
	UIAImage(new String[]{"image"}, new String[]{"UIImageView"}),
	UIAWindow(new String[]{"window"},null),
	UIAToolbar(new String[]{"toolbar"},null),
	UIASlider(new String[]{"slider"},null),
	UIASearchBar(new String[]{"searchfield"},null),
	UIAScrollView(new String[]{"scrollview"},null),
	UIAPageIndicator(new String[]{"pageindicator"},null),
	UIAStatusBar(new String[]{"statusbar"},null),
	UIATextField(new String[]{"textfield"},null),
	UIACollectionView(new String[]{"collectionview"},null),
	UIAKey(new String[]{"key"},null),
	/**
	 * Keyboard, web view and segment have no fragments, so they are reached only by constant name
	 * or class name.
	 */
	UIAKeyboard(new String[0], new String[]{"UIKeyboardAutomatic"}),
	
	UIAPickerWheel(new String[]{"pickerwheel"},null),
	UIAPicker(new String[]{"datepicker"},null),
	UIAMapView(new String[]{"map"}, null),
	UIAWebView(new String[0], new String[]{"UIWebView"}),
	UIASegment(new String[0], new String[]{"UISegment"}),
	UIATabBar(new String[]{"tabbar"},null),
	UIASegmentedControl(new String[]{"segmentedcontrol"},null),
	UIAButton(new String[]{"button","icon"}, new String[]{"UINavigationItemButtonView"}),
	UIAView(new String[]{"uiaview"} ,null);
	
	private String[] classNames;
	private String[] nameFragments;
	
	IosElementType(String[] nameParts, String[] classNames) {
		nameFragments = nameParts;
		this.classNames = classNames;
	}
	
	public String[] getNameFragments(){
		return nameFragments;
	}
	
	public String[] getClassNames(){
		return classNames;
	}
	
	/**
	 * Returns UIAView right away when nodeName is null, whatever the other arguments hold.
	 */
	public static IosElementType fromAttributes(String nodeName,String name, String defaultValue) {
		if (nodeName == null){
			return UIAView;
		}
		try {
			IosElementType type = null;
			// valueOf throws on a null or unknown name, and the catch swallows it. A result of
			// UIAView also falls through to the later checks.
			type = IosElementType.valueOf(defaultValue);
			if (type != null && type != UIAView){
				return type;
			}
		} catch(Exception ignore){
			// use the name
		}
		// Lowercasing happens after the constant lookup, so valueOf sees defaultValue unchanged.
		// All fragments are lowercase to match.
		nodeName = nodeName.toLowerCase();
		//first exact match:
		for (IosElementType type:IosElementType.values()){
			// classNames may be null, so only types given class names join this exact,
			// case-sensitive match. It compares name, not nodeName.
			if (type.getClassNames() != null){
				for (String cn:type.getClassNames()){
					if (cn.equals(name)){
						return type;
					}
				}
			}
		}
		
		for (IosElementType type:IosElementType.values()){
			for (String nf:type.getNameFragments()){
				// A fragment counts only right after a double quote. Constants are tried in
				// declaration order, so the first hit wins. For example, text containing "keyboard
				// after a quote matches UIAKey, because "key is a prefix.
				if (nodeName.indexOf("\"" + nf) >= 0){
					return type;
				}
			}
		}
		
		return UIAView;
	}
	
}
