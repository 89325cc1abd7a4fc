/*
 * Latitude and longitude pair checked at construction: each value is trimmed, parsed as a double
 * and range-checked, and any failure throws an IllegalArgumentException naming the coordinate.
 */
package com.torlelin.utils;

public class GeoLocation {
	
	private double latitude;
	private double longitude;

	public GeoLocation() {
		// The no-argument form runs the same parsing on "0.0" for both values, giving 0,0.
		latitude = parseCoordinate("0.0", "Latitude", -90, 90);
		longitude = parseCoordinate("0.0", "Longitude", -180, 180);
	}
	
	private double parseCoordinate(String coordinate, String coordinateName, int lowerBoundry, int higherBoundry) {
		if (coordinate == null || coordinate.trim().isEmpty()) {
			throw new IllegalArgumentException(coordinateName + " is invalid. It cannot be empty");
		}
		
		double result = 0.0;
		try {
			result = Double.parseDouble(coordinate.trim());
		} catch (Exception e) {
			throw new IllegalArgumentException(coordinateName + " is invalid. It should be a decimal number");
		}
		
		// Bounds are inclusive, so a latitude of "90" is accepted and "90.5" is rejected.
		if (result > higherBoundry || result < lowerBoundry) {
			String message = String.format("%s is invalid. It should be in the range from %d to %d", coordinateName, lowerBoundry, higherBoundry);
			throw new IllegalArgumentException(message);
		}
		
		return result;
	}

	public GeoLocation(String latitude, String longitude) {
		this.latitude = parseCoordinate(latitude, "Latitude", -90, 90);
		this.longitude = parseCoordinate(longitude, "Longitude", -180, 180);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
