/*
 * Extends the base output record with search and data coordinates, a pixel label, a check URL and
 * a quality string.
 */
package aims.netcdf;

public class DataOut extends AbstractDataOut {
    private float searchLatitude,  searchLongitude, dataLatitude, dataLongitude;

    private String pixel, checkUrl, quality;

    public float getSearchLatitude() {
        return searchLatitude;
    }

    public void setSearchLatitude(float searchLatitude) {
        this.searchLatitude = searchLatitude;
    }

    public float getSearchLongitude() {
        return searchLongitude;
    }

    public void setSearchLongitude(float searchLongitude) {
        this.searchLongitude = searchLongitude;
    }

    public float getDataLatitude() {
        return dataLatitude;
    }

    public void setDataLatitude(float dataLatitude) {
        this.dataLatitude = dataLatitude;
    }

    public float getDataLongitude() {
        return dataLongitude;
    }

    public void setDataLongitude(float dataLongitude) {
        this.dataLongitude = dataLongitude;
    }

    public String getPixel() {
        return pixel;
    }

    public void setPixel(String pixel) {
        this.pixel = pixel;
    }

    public String getCheckUrl() {
        return checkUrl;
    }

    public void setCheckUrl(String checkUrl) {
        this.checkUrl = checkUrl;
    }

    /**
     * Sets quality from a nullable Integer: null becomes the text NA, otherwise its decimal text,
     * e.g. 3 becomes "3". Because it is not named setQuality, bean introspection does not take it
     * as the writer of the quality property; setQuality stores a string as given.
     */
    public void qualityI(Integer quality ) {

        if(quality==null) {
            this.quality = "NA";

        } else {
            this.quality = quality.toString();
        }
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getQuality() {
        return quality;
    }
}
