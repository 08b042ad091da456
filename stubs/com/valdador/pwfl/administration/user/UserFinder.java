package com.valdador.pwfl.administration.user;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.DetachedCriteria;

/** Stand-in for the platform's user finder: the users live in an in-memory H2 database. */
public class UserFinder {

	private final SessionFactory sessionFactory = new Configuration()
			.setProperty("hibernate.connection.url", "jdbc:h2:mem:users")
			.setProperty("hibernate.hbm2ddl.auto", "create")
			.addAnnotatedClass(User.class)
			.buildSessionFactory();

	@SuppressWarnings("unchecked")
	public List<User> findByCriteria(DetachedCriteria criteria) {
		try (Session session = sessionFactory.openSession()) {
			return criteria.getExecutableCriteria(session).list();
		}
	}

	/** The platform's user administration. */
	public void add(User user) {
		try (Session session = sessionFactory.openSession()) {
			session.beginTransaction();
			session.save(user);
			session.getTransaction().commit();
		}
	}
}
