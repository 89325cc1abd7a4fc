/*
 * Holds a screen size and the on-screen rectangles of elements as integers. The String constructor
 * parses JSON with Gson into a DoubleLoader, builds a temporary instance through the array
 * constructor and copies its three fields. The array constructor converts each
 * DoubleClientRectPoss with toInt, keeping order and length.
 */
package com.torlelin.device;

import com.google.gson.Gson;

public class WebElemetsPoss {
	int screenWidth;
	int screenHeight;
	ClientRectPoss[] allElements;

	public WebElemetsPoss(String strData) {
		WebElemetsPoss webElemetsPoss = parseElementsPos(strData);
		screenWidth = webElemetsPoss.screenWidth;
		screenHeight = webElemetsPoss.screenHeight;
		allElements = webElemetsPoss.allElements;
	}

	public WebElemetsPoss(int screenWidth, int screenHeight,
			DoubleClientRectPoss[] allElements) {
		super();
		
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		int i=0;
		this.allElements = new ClientRectPoss[allElements.length];
		for (DoubleClientRectPoss clientRectPoss : allElements) {
			ClientRectPoss clientRectPoss2 = clientRectPoss.toInt();
			this.allElements[i++] = clientRectPoss2;
		}
	}

	private WebElemetsPoss parseElementsPos(String elementsDataJSON) {
		Gson gson = new Gson();
		DoubleLoader fromJson = gson.fromJson(elementsDataJSON,DoubleLoader.class);
		
		        return new WebElemetsPoss(fromJson.screenWidth, fromJson.screenHeight , fromJson.allElements);
	}

}
