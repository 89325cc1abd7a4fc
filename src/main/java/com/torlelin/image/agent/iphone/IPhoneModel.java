/*
 * Per-model divisors that map touch coordinates to device units, with separate X and Y values for
 * portrait and landscape. toScaledX and toScaledY divide by the chosen value and truncate toward
 * zero: IPHONE_6_PLUS sends 1000 as 333. Every constant uses one value for all four divisors.
 */
package com.torlelin.image.agent.iphone;

public enum IPhoneModel {
	IPHONE_3(1.0, 1.0,1.0, 1.0), 
	IPHONE_4(2.0, 2.0,2.0, 2.0), 
	IPAD_1(1.0,	1.0, 1.0, 1.0), 
	IPAD_2(1.0,	1.0, 1.0, 1.0),
	UNKNOWN(1.0, 1.0,1.0, 1.0),
	IPAD_3(2.0, 2.0,2.0, 2.0),
	IPHONE_6_PLUS(3.0, 3.0,3.0, 3.0),
	IPHONE_6(1.0, 1.0,1.0, 1.0);
	
	
	double scaleXPortrait;
	double scaleYPortrait;
	
	double scaleXLandscape;
	double scaleYLandscape;
	
	  
	
	private IPhoneModel(double xpr, double ypr, double xlr, double ylr){
		this.scaleXPortrait = xpr;
		this.scaleYPortrait = ypr;
		
		this.scaleXLandscape = xlr;
		this.scaleYLandscape = ylr;
	}
	
	public double getScaleX(boolean isLandscape) {
		if (isLandscape){
			return this.scaleXLandscape;
		}
		return this.scaleXPortrait;
	}
	public double getScaleY(boolean isLandscape) {
		if (isLandscape){
			return  this.scaleYLandscape;
		}
		return this.scaleYPortrait;
	}
	
	/**
	 * The int cast truncates, so on a 2.0 model 301 becomes 150.
	 */
	public int toScaledX(boolean isLandscape, int x){
		return (int)(x/this.getScaleX(isLandscape));
	}
	public int toScaledY(boolean isLandscape, int y){
		return (int)(y/this.getScaleY(isLandscape));
	}
	
}
