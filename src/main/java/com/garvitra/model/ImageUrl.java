/*
 * Holds an image id and URL string, reachable both as public fields and through plain getters and
 * setters.
 */
package com.garvitra.model;

public class ImageUrl {
public int Id;
public String Imgurl;

public int getId() {
	return Id;
}

public void setId(int id) {
	Id = id;
}

public String getImgurl() {
	return Imgurl;
}

public void setImgurl(String imgurl) {
	Imgurl = imgurl;
}

}
