/*
 * JPA entity for a login account, stored in rsq_user_account with one row per unique loginId; the
 * @Where clause leaves out rows whose deleted column is true from entity queries. Accounts come
 * from the no-arg constructor or from UserAccountBuilder, and both give each account its own
 * mutable roles list, holding the USER role by default. traceLogin updates the counter and
 * timestamp on each login. equals, hashCode and toString use only the seven fields declared here,
 * not those of PgAuditableEntity.
 */
package cn.calrania.rsq.domain.pg;

import cn.calrania.rsq.component.security.auth.UrlAuthRole;
import cn.calrania.rsq.domain.PgAuditableEntity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotBlank;

import org.hibernate.annotations.Type;
import org.hibernate.annotations.Where;

@Entity
@Table(name = "rsq_user_account", uniqueConstraints = {
        @UniqueConstraint(name = "login_id_idx", columnNames = {"loginId"})})
@Where(clause = "deleted is false")
public class UserAccount extends PgAuditableEntity {

	// Holds only the USER role name. Every account built without roles() gets its own copy of it.
	public static final List<String> DEFAULT_ROLES = new ArrayList<String>() {
		{
			// The anonymous subclass's instance initializer fills the list once, when the class
			// loads.
			add(UrlAuthRole.USER.name());
		}
	};
	// Bean Validation rejects null, empty and whitespace-only values, but only when validation
	// runs; constructors and setters do not check.
	@NotBlank
	private String name;
	// The database unique constraint covers every row in the table, so a soft-deleted account
	// still holds its loginId.
	@NotBlank
	private String loginId;
	// WRITE_ONLY lets JSON input set the password but leaves it out of JSON output; the column
	// holds at most 60 characters.
	@Column(length = 60)
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	@NotBlank
	private String password;
	// Starts at 0 from either constructor path unless the builder sets it; traceLogin is the only
	// shown method that raises it.
	private int loginCount;
	private Date lastLoginDate;
	private boolean locked;
	
	// Stored through the Hibernate type registered as "jsonb" into a json column, as a JSON array
	// of role names.
	@Type(type = "jsonb")
	@Column(columnDefinition = "json")
	private List<String> roles;

	// Copies DEFAULT_ROLES so that adding a role to one account changes neither the shared
	// constant nor other accounts.
	public UserAccount() {
		this.roles = defaultRoles();
	}

	// For example, an account with loginCount 4 ends at 5, with lastLoginDate set to the current
	// time.
	public void traceLogin() {
		this.loginCount++;
		this.lastLoginDate = new Date();
	}

	// Default that build() uses when loginCount(...) was never called.
	@java.lang.SuppressWarnings("all")
	private static int defaultLoginCount() {
		return 0;
	}

	// Default that build() uses when locked(...) was never called.
	@java.lang.SuppressWarnings("all")
	private static boolean defaultLocked() {
		return false;
	}

	@java.lang.SuppressWarnings("all")
	private static List<String> defaultRoles() {
		return new ArrayList<>(DEFAULT_ROLES);
	}

	// Used by build(); keeps the given roles list reference as is, including null.
	@java.lang.SuppressWarnings("all")
	UserAccount(final String name, final String loginId, final String password, final int loginCount, final Date lastLoginDate, final boolean locked, final List<String> roles) {
		this.name = name;
		this.loginId = loginId;
		this.password = password;
		this.loginCount = loginCount;
		this.lastLoginDate = lastLoginDate;
		this.locked = locked;
		this.roles = roles;
	}

	@java.lang.SuppressWarnings("all")
	public static UserAccountBuilder builder() {
		return new UserAccountBuilder();
	}

	public String getName() {
		return this.name;
	}

	public String getLoginId() {
		return this.loginId;
	}

	public String getPassword() {
		return this.password;
	}

	public int getLoginCount() {
		return this.loginCount;
	}

	public Date getLastLoginDate() {
		return this.lastLoginDate;
	}

	public boolean isLocked() {
		return this.locked;
	}

	// Returns the entity's own list, so changes made through it change this account's roles.
	public List<String> getRoles() {
		return this.roles;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setLoginId(final String loginId) {
		this.loginId = loginId;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public void setLoginCount(final int loginCount) {
		this.loginCount = loginCount;
	}

	public void setLastLoginDate(final Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public void setLocked(final boolean locked) {
		this.locked = locked;
	}

	public void setRoles(final List<String> roles) {
		this.roles = roles;
	}

	// Null fields count as equal only to null, and dates and role lists use their own equals.
	// Calling canEqual on the other object lets a subclass that overrides it refuse equality in
	// both directions.
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof UserAccount)) return false;
		final UserAccount other = (UserAccount) o;
		if (!other.canEqual((Object) this)) return false;
		final java.lang.Object this$name = this.getName();
		final java.lang.Object other$name = other.getName();
		if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
		final java.lang.Object this$loginId = this.getLoginId();
		final java.lang.Object other$loginId = other.getLoginId();
		if (this$loginId == null ? other$loginId != null : !this$loginId.equals(other$loginId)) return false;
		final java.lang.Object this$password = this.getPassword();
		final java.lang.Object other$password = other.getPassword();
		if (this$password == null ? other$password != null : !this$password.equals(other$password)) return false;
		if (this.getLoginCount() != other.getLoginCount()) return false;
		final java.lang.Object this$lastLoginDate = this.getLastLoginDate();
		final java.lang.Object other$lastLoginDate = other.getLastLoginDate();
		if (this$lastLoginDate == null ? other$lastLoginDate != null : !this$lastLoginDate.equals(other$lastLoginDate)) return false;
		if (this.isLocked() != other.isLocked()) return false;
		final java.lang.Object this$roles = this.getRoles();
		final java.lang.Object other$roles = other.getRoles();
		if (this$roles == null ? other$roles != null : !this$roles.equals(other$roles)) return false;
		return true;
	}

	// Subclasses that add state override this to return true only for their own type, so equals
	// stays symmetric.
	protected boolean canEqual(final Object other) {
		return other instanceof UserAccount;
	}

	// Uses the same fields as equals, so equal accounts hash alike; 43 stands in for null, 79/97
	// for locked true/false, and the repeated multiply by 59 may overflow and wrap, which is
	// harmless for hashing.
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final java.lang.Object $name = this.getName();
		result = result * PRIME + ($name == null ? 43 : $name.hashCode());
		final java.lang.Object $loginId = this.getLoginId();
		result = result * PRIME + ($loginId == null ? 43 : $loginId.hashCode());
		final java.lang.Object $password = this.getPassword();
		result = result * PRIME + ($password == null ? 43 : $password.hashCode());
		result = result * PRIME + this.getLoginCount();
		final java.lang.Object $lastLoginDate = this.getLastLoginDate();
		result = result * PRIME + ($lastLoginDate == null ? 43 : $lastLoginDate.hashCode());
		result = result * PRIME + (this.isLocked() ? 79 : 97);
		final java.lang.Object $roles = this.getRoles();
		result = result * PRIME + ($roles == null ? 43 : $roles.hashCode());
		return result;
	}

	public java.lang.String toString() {
		return "UserAccount(name=" + this.getName() + ", loginId=" + this.getLoginId() + ", password=" + this.getPassword() + ", loginCount=" + this.getLoginCount() + ", lastLoginDate=" + this.getLastLoginDate() + ", locked=" + this.isLocked() + ", roles=" + this.getRoles() + ")";
	}

	// Each field that has a default has a matching *Set flag, so an explicit 0, false or null is
	// told apart from "never set".
	@java.lang.SuppressWarnings("all")
	public static class UserAccountBuilder {
		private java.lang.String name;
		private java.lang.String loginId;
		private java.lang.String password;
		/**
		 * True once loginCount(...) runs, even with 0, so build() keeps the given value over the
		 * default.
		 */
		private boolean loginCountSet;
		private int loginCount;
		private java.util.Date lastLoginDate;
		private boolean lockedSet;
		private boolean locked;
		private boolean rolesSet;
		private java.util.List<String> roles;

		@java.lang.SuppressWarnings("all")
		UserAccountBuilder() {
		}

		/**
		 * @param name
		 * @return {@code this}.
		 */
		public UserAccountBuilder name(final java.lang.String name) {
			this.name = name;
			return this;
		}

		/**
		 * @param loginId
		 * @return {@code this}.
		 */
		public UserAccountBuilder loginId(final java.lang.String loginId) {
			this.loginId = loginId;
			return this;
		}

		/**
		 * @param password
		 * @return {@code this}.
		 */
		public UserAccountBuilder password(final java.lang.String password) {
			this.password = password;
			return this;
		}

		/**
		 * @param loginCount
		 * @return {@code this}.
		 */
		public UserAccountBuilder loginCount(final int loginCount) {
			this.loginCount = loginCount;
			loginCountSet = true;
			return this;
		}

		/**
		 * @param lastLoginDate
		 * @return {@code this}.
		 */
		public UserAccountBuilder lastLoginDate(final java.util.Date lastLoginDate) {
			this.lastLoginDate = lastLoginDate;
			return this;
		}

		/**
		 * @param locked
		 * @return {@code this}.
		 */
		public UserAccountBuilder locked(final boolean locked) {
			this.locked = locked;
			lockedSet = true;
			return this;
		}

		/**
		 * @param roles
		 * @return {@code this}.
		 */
		public UserAccountBuilder roles(final java.util.List<String> roles) {
			// Stores the list reference without copying and marks it as set, so roles(null) yields
			// an account with null roles rather than the default.
			this.roles = roles;
			rolesSet = true;
			return this;
		}

		/**
		 * Fields left unset fall back: loginCount becomes 0, locked becomes false, and roles
		 * becomes a new USER-only list. name, loginId, password and lastLoginDate stay null if
		 * never set.
		 */
		public UserAccount build() {
			int loginCount = this.loginCount;
			if (!loginCountSet) {
				loginCount = UserAccount.defaultLoginCount();
			}
			boolean locked = this.locked;
			if (!lockedSet) {
				locked = UserAccount.defaultLocked();
			}
			java.util.List<String> roles = this.roles;
			if (!rolesSet) {
				roles = UserAccount.defaultRoles();
			}
			return new UserAccount(name, loginId, password, loginCount, lastLoginDate, locked, roles);
		}

		/**
		 * Prints raw builder fields, so unset loginCount and locked show as 0 and false, and unset
		 * roles shows null.
		 */
		public java.lang.String toString() {
			return "UserAccount.UserAccountBuilder(name=" + this.name + ", loginId=" + this.loginId + ", password=" + this.password + ", loginCount=" + this.loginCount + ", lastLoginDate=" + this.lastLoginDate + ", locked=" + this.locked + ", roles=" + this.roles + ")";
		}
	}
}
