/*
 * Splits records from a PageDao into fixed-size pages. The total count and the derived page count
 * are fetched once and cached, until reset clears them. queryPage turns a 1-based page number into
 * an offset, asks the DAO for that range, and remembers the page. The navigation checks then
 * compare that page with the cached page count.
 */
package app.paging;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

public class Paginator {

	private static Logger logger = LogConfig.getLogger(Paginator.class);

	private PageDao dao;

	/**
	 * Each loaded flag guards the cached value beside it, so the DAO is asked only once until
	 * reset.
	 */
	private int totalCount;
	private boolean countLoaded = false;
	private int pageCount;
	private boolean pageCountLoaded = false;
	private int offset;
	private int pageSize;
	private int currentPage;

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public Paginator(PageDao dao, int pageSize) {
		this.dao = dao;
		this.pageSize = pageSize;
	}

	public int getPageCount() {
		if (!pageCountLoaded) {
			int rc = this.getTotalCount();
			// Rounds up, so 25 records with a page size of 10 give 3 pages.
			if (rc % pageSize != 0) {
				pageCount = rc / pageSize + 1;
			} else {
				pageCount = rc / pageSize;
			}
			pageCountLoaded = true;
		}
		return pageCount;
	}

	public void reset() {
		countLoaded = false;
		pageCountLoaded = false;
	}

	public int getTotalCount() {
		// The flag is set even when the DAO throws, so a failed count stays cached as the previous
		// value, 0 at first.
		if (!countLoaded) {
			try {
				totalCount = dao.countRecords();
			} catch (SQLException e) {
				logger.error(e);
			} catch (RemoteException e) {
				logger.error(e);
			}
			countLoaded = true;
		}
		return totalCount;
	}

	/**
	 * @param page page index,starting at 1
	 * @return list result
	 */
	public List queryPage(int page) {
		// This empty list is returned if the DAO call fails.
		List result = Collections.synchronizedList(new ArrayList());
		// Any page outside 1 to the page count falls back to page 1.
		if (page <= 1 || page > this.getPageCount()) {
			page = 1;
		}
		// Uses page after clamping, so page 3 with a size of 10 gives offset 20.
		offset = (page - 1) * pageSize;
		try {
			result = dao.queryRange(offset, pageSize);
		} catch (SQLException e) {
			logger.error(e);
		} catch (RemoteException e) {
			logger.error(e);
		}
		// The clamped page is stored, so the navigation checks reflect the page actually fetched.
		currentPage = page;
		return result;
	}

	public boolean hasNextPage() {
		int count = this.getPageCount();
		// With 3 pages, page 2 has a next page and page 3 does not.
		return currentPage < count;
	}

	public boolean hasPrevPage() {
		return currentPage > 1;
	}

	public boolean isFirstPage() {
		return currentPage <= 1;
	}

	public boolean isLastPage() {
		int count = this.getPageCount();
		return currentPage >= count;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getOffset() {
		return offset;
	}
}
