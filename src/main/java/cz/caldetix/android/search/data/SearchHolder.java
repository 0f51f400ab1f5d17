/*
 * Keeps the last search query and region in one shared instance created at class load; both stay
 * null until a setter runs.
 */
package cz.caldetix.android.search.data;

public class SearchHolder {

	private static final SearchHolder holder = new SearchHolder();		

	private String searchQuery = null;
	/**
	 * Boxed, so null can mean that no region has been set.
	 */
	private Integer searchRegion = null;

	public static SearchHolder getInstance() {
		return holder;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	public Integer getSearchRegion() {
		return searchRegion;
	}

	public void setSearchRegion(Integer searchRegion) {
		this.searchRegion = searchRegion;
	}
}
