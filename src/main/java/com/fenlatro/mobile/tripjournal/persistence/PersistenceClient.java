package com.fenlatro.mobile.tripjournal.persistence;

/**
 * Hands out the application's DAO factory, which the application initializer sets at start.
 */
public class PersistenceClient {

	private static DaoFactory daoFactory;

	/**
	 * The factory set at start, or null before it.
	 */
	public static DaoFactory getDaoFactory() {
		return daoFactory;
	}

	/**
	 * Sets the factory that getDaoFactory returns.
	 */
	public static void setDaoFactory(DaoFactory factory) {
		daoFactory = factory;
	}
}
