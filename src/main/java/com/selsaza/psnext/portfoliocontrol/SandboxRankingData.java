/*
 * Presents portfolio ranking results as flat rows for the field engine, under provider id 28.
 * initialize stores the sandbox and registers seven fields, and ensureRankingMap then builds a
 * RankingDataMap from that sandbox. Every query method reads that map without a null check, so
 * ensureRankingMap must run after initialize and again after clearCache. collectObjects walks one
 * or all portfolio blobs, and buildObjects emits a RankingDataObject for each project and
 * criterion of the manager ranking, plus one extra combined column. The nested fields read each
 * row through the RankingDataObject accessors, which realign a user's ranking to the manager's
 * project and criterion order.
 */
package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.HierarchyMaskingField;
import com.selsaza.psnext.fieldengine.PermanentFieldDataProvider;
import com.selsaza.psnext.fieldengine.ReferenceInterface;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.CombinedBasicProject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserNameField;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Ranking;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.fieldengine.Field;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

/**
 * This class defines the RankingData object set.
 *
 *
 */
public class SandboxRankingData extends SampleFieldListProvider {
	public static final long serialVersionUID = -6597772622589471925L;

	@Override
	public String toString() {
		// Index 28 matches getFieldDataProviderId, so the name comes from the shared providerNames
		// table.
		return FieldListProvider.providerNames[28];
	}

	/**
	 * Shared with RankingDataObject.toString and the nested fields, which read their separator,
	 * combined-column and manager-record strings from it.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("portfoliocontrol.PortfolioRankView");
	/**
	 * Set only by initialize; row objects reach it through getSandbox, and ensureRankingMap needs
	 * it already set.
	 */
	private transient Sandbox sandbox;
	/** The status field of the responses (open, closed, published), set by initialize. */
	public Field status;
	/**
	 * Cache that stays null until ensureRankingMap builds it.
	 */
	private transient RankingDataMap rankingMap = null;

	public void clearCache() {
		// Query methods need ensureRankingMap called again before their next use, which rebuilds
		// the map from the sandbox.
		rankingMap = null;
	}

	public void ensureRankingMap() {
		if (rankingMap == null) {
			rankingMap = new RankingDataMap(sandbox);
		}
	}

	/**
	 * Get a list of User objects that have published their ranking results for
	 * a particular Portfolio Folder.
	 *
	 * @param portId the portfolio ID
	 */
	public List getPublishedUsers(long portId) {
		// Returns a new empty list when the portfolio has no blob. Otherwise it holds one user per
		// non-null, published ranking, resolved by the ranking's own user id.
		List result = new Vector();
		RankingBlob blob = rankingMap.getBlob(portId, true);
		if (blob != null) {
			Set rset = blob.getUserRankings().entrySet();
			Iterator rit = rset.iterator();
			while (rit.hasNext()) {
				Map.Entry dent = (Map.Entry) rit.next();
				Ranking ranking = (Ranking) dent.getValue();
				if (ranking != null && ranking.isPublished()) {
					result.add(sandbox.getUserManager().getUserById(ranking.getUserId()));
				}
			}
		}
		return result;
	}   //getPublishedUsers

	/**
	 * Get a list of User objects that have NOT published their ranking results
	 * for a particular Portfolio Folder.
	 *
	 * @param portId the portfolio ID
	 */
	public List getUnpublishedUsers(long portId) {
		List result = new Vector();
		// Collects each user whose ranking is null or not published. The map key supplies the user
		// id because the value may be null and cannot provide it.
		RankingBlob blob = rankingMap.getBlob(portId, true);
		if (blob != null) {
			Set dset = blob.getUserRankings().entrySet();
			Iterator dit = dset.iterator();
			while (dit.hasNext()) {
				Map.Entry dent = (Map.Entry) dit.next();
				Ranking ranking = (Ranking) dent.getValue();
				if (ranking == null || !ranking.isPublished()) {
					result.add(sandbox.getUserManager().getUserById(((Long) dent.getKey()).longValue()));
				}
			}
		}
		return result;
	}   //getUnpublishedUsers

	public List getAllRankingObjects() {
		// Passing -1 for all three filters selects every row of every portfolio key in the manager
		// blob map.
		return collectObjects(-1L, -1L, -1L);
	}

	public RankingBlob.PublishedData getPublishedData(long portId, long userId) {
		RankingBlob blob = rankingMap.getBlob(portId, true);
		// As in the count methods, a missing blob yields nothing.
		return (blob != null) ? blob.getPublishedData(userId) : null;
	}   //getPublishedData

	public int getRankCount(long portId) {
		// Zero when the portfolio has no blob, so a missing blob and an empty ranking look the
		// same to callers.
		RankingBlob blob = rankingMap.getBlob(portId, true);
		if (blob != null) {
			return blob.getRankCount();
		}
		return 0;
	}   //getRankCount

	public int getCriteriaCount(long portId) {
		// Also zero when there is no blob, mirroring getRankCount.
		RankingBlob blob = rankingMap.getBlob(portId, true);
		if (blob != null) {
			return blob.getCriteriaCount();
		}
		return 0;
	}   //getCriteriaCount

	/**
	 * Get all the RankingDataObjects for a single Portfolio Folder.
	 *
	 * @param portId the portfolio ID
	 */
	public List getObjectsByPortfolio(long portId) {
		return collectObjects(portId, -1L, -1L);
	}   //getObjectsByPortfolio

	/**
	 * Get all the RankingDataObjects for a single Project.
	 *
	 * @param projId the project ID
	 */
	public List getObjectsByCriteria(long projId) {
		// Filters on a project id, matched against the item ids of each manager ranking in
		// buildObjects.
		return collectObjects(-1L, -1L, projId);
	}   //getObjectsByCriteria

	/**
	 * Get all the RankingDataObjects published by a single User.
	 *
	 * @param userId the user ID
	 */
	public List getObjectsByUser(long userId) {
		return collectObjects(-1L, userId, -1L);
	}   //getObjectsByUser

	/**
	 * For portId and userId any negative value means no filter; projId is compared with -1 exactly
	 * in buildObjects. With no portfolio id, the method recurses once per key of the manager blob
	 * map, so getObjectsByUser(42) becomes collectObjects(key, 42, -1) for each key.
	 */
	private List collectObjects(long portId, long userId, long projId) {
		List result = new Vector();
		if (portId < 0) {
			Map.Entry mgrent;
			Iterator mgrit = rankingMap.getManagerBlobs().entrySet().iterator();
			while (mgrit.hasNext()) {
				mgrent = (Map.Entry) mgrit.next();
				result.addAll(collectObjects(((Long) mgrent.getKey()).longValue(), userId, projId));
			}
		} else {
			RankingBlob blob = rankingMap.getBlob(portId, true);
			if (blob != null) {
				Map.Entry dent;
				// The manager ranking sets the row layout for this blob, both for its own rows and
				// for every user's rows below.
				Ranking ranking = blob.getManagerRanking();
				// Manager rows pair the ranking with itself, which getRankValue and getStatus
				// treat as the base case.
				if ((userId < 0) || (userId == ranking.getUserId())) {
					List dlist = buildObjects(ranking, ranking, portId, projId);
					result.addAll(dlist);
				}
				Iterator subit = blob.getUserRankings().entrySet().iterator();
				while (subit.hasNext()) {
					dent = (Map.Entry) subit.next();
					Long subId = (Long) dent.getKey();
					Ranking baseRanking = (Ranking) dent.getValue();
					// User entries are filtered by their map key, while the manager row above is
					// filtered by the ranking's user id.
					if ((userId >= 0) && (userId != subId.longValue())) {
						continue;
					}
					// The user's ranking may be null here; such rows still appear, with rank value
					// -1 and an empty status.
					List dlist = buildObjects(ranking, baseRanking, portId, projId);
					result.addAll(dlist);
				}
			}
		}
		return result;
	}   //collectObjects

	private List buildObjects(Ranking ranking, Ranking baseRanking, long portId, long projId) {
		List result = new Vector();
		// Rows follow the item order of the manager ranking passed in, and each item is cast to a
		// Long project id.
		for (int i = 0; i < ranking.getItemCount(); i++) {
			long pid = ((Long) ranking.getItem(i)).longValue();
			if ((projId == -1) || (projId == pid)) {
				// Runs to getCriteriaCount() inclusive, so the index equal to the count becomes
				// the combined column; 3 projects with 2 criteria give 3 x 3 = 9 rows.
				for (int j = 0; j <= ranking.getCriteriaCount(); j++) {
					RankingDataObject dobj = new RankingDataObject(ranking, baseRanking, portId, i, j);
					result.add(dobj);
				}
			}
		}
		return result;
	}   //buildObjects

	@Override
	public int getFieldDataProviderId() {
		// Same id as toString's providerNames index and each nested field's first constructor
		// argument.
		return 28;
	}   //getFieldDataProviderId

	public static Sandbox getSandbox(SandboxRankingData srd) {
		return srd.sandbox;
	}

	@Override
	public void initialize(Sandbox sb) {
		// Stored before any field is built, so ensureRankingMap and getSandbox see it afterwards.
		sandbox = sb;
		addField(new SandboxRankingData.RankField(sb));
		addField(new SandboxRankingData.PortfolioFolderField(sb));
		addField(new SandboxRankingData.ProjectField(sb));
		addField(new SandboxRankingData.UserField(sb));
		addField(new SandboxRankingData.CriteriaNameField(sb));
		addField(new SandboxRankingData.CriteriaWeightField(sb));
		// Only the status field is also kept in a public member; the other six are reachable only
		// through the field list.
		status = new SandboxRankingData.StatusField(sb);
		addField(status);
	}   //initialize

	/**
	 * One row: the project at rankIdx and the criterion at critIdx, both indexes into the manager
	 * ranking, with baseRanking holding the values to report.
	 */
	public class RankingDataObject implements PermanentFieldDataProvider {
		public RankingDataObject(Ranking ranking, Ranking baseRanking, long portId, int rankIdx, int critIdx) {
			this.ranking = ranking;
			this.baseRanking = baseRanking;
			this.portId = portId;
			// When the user's ranking is null, the row takes the manager ranking's user id
			// instead.
			this.userId = (baseRanking != null) ? baseRanking.getUserId() : ranking.getUserId();
			this.rankIdx = rankIdx;
			this.critIdx = critIdx;
		}   //RankingDataObject

		@Override
		public String toString() {
			// Joins the provider name with localized separators and the user id, portfolio id,
			// project id and criterion name.
			StringBuffer result = new StringBuffer(FieldListProvider.providerNames[28]);
			result.append(bundle.getString("_User_"));
			result.append(getUserId());
			result.append(bundle.getString("_Portfolio_"));
			result.append(getPortfolioId());
			result.append(bundle.getString("_Project_"));
			result.append(getProjectId());
			result.append(bundle.getString("_Criteria_"));
			result.append(getCriteriaName());
			return result.toString();
		}   //toString

		public double getRankValue() {
			// Without a base ranking there is nothing to read, so the method falls through to -1.
			if (baseRanking != null) {
				// A manager row reads its own cell directly, since the indexes already fit.
				if (baseRanking == ranking) {
					return baseRanking.getValue(0, rankIdx, critIdx);
				}
				// Otherwise the indexes belong to the manager ranking and must be translated into
				// the user's ranking, which may order its projects and criteria differently or
				// lack some.
				int ri = rankIdx;
				int ci = critIdx;
				Object pid = ranking.getItem(rankIdx);
				// Searches only when the user's ranking is shorter or holds a different item at
				// this index. For example, manager items [7, 9] and user items [9, 7] give rankIdx
				// 0 a search that finds ri = 1; a missing project leaves ri at -1.
				if ((rankIdx >= baseRanking.getItemCount()) || (!(pid.equals(baseRanking.getItem(rankIdx))))) {
					for (ri = 0; ri < baseRanking.getItemCount(); ri++) {
						if (pid.equals(baseRanking.getItem(ri))) {
							break;
						}
					}
					if (ri >= baseRanking.getItemCount()) {
						ri = -1;
					}
				}
				// Named criteria are matched by equals the same way, with -1 when the user's
				// ranking lacks the criterion.
				if (critIdx < ranking.getCriteriaCount()) {
					Object critObj = ranking.getCriterion(critIdx);
					if ((critIdx >= baseRanking.getCriteriaCount()) || (!(critObj.equals(baseRanking.getCriterion(critIdx))))) {
						for (ci = 0; ci < baseRanking.getCriteriaCount(); ci++) {
							if (critObj.equals(baseRanking.getCriterion(ci))) {
								break;
							}
						}
						if (ci >= baseRanking.getCriteriaCount()) {
							ci = -1;
						}
					}
				} else {
					// The combined column maps to the user's own combined index, its criteria
					// count, even when that differs from the manager's count.
					ci = baseRanking.getCriteriaCount();
				}
				// Any unmatched project or criterion makes the row report -1 instead of a value.
				if ((ri >= 0) && (ci >= 0)) {
					return baseRanking.getValue(0, ri, ci);
				}
			}
			return -1.0;
		}   //getRankValue

		public long getPortfolioId() {
			return portId;
		}

		public PortfolioFolder getPortfolioFolder() {
			// Looked up on first use and cached; a null result is not cached, so the lookup
			// repeats on later calls.
			if (folder == null) {
				folder = (PortfolioFolder) getSandbox(SandboxRankingData.this).getPortfolioFolderById(portId);
			}
			return folder;
		}   //getPortfolioFolder

		public long getUserId() {
			return userId;
		}

		public BasicUser getUser() {
			// Cached the same way as the folder, by the row's user id.
			if (user == null) {
				user = getSandbox(SandboxRankingData.this).getUserManager().getBasicUser(userId);
			}
			return user;
		}   //getUser

		public long getProjectId() {
			// Reads the item from the manager ranking at rankIdx, which must be a Long for the
			// cast to succeed.
			return ((Long) ranking.getItem(rankIdx)).longValue();
		}

		public Project getProject() {
			Long projId = (Long) ranking.getItem(rankIdx);
			// Resolved on every call, unlike the folder and user; a missing entry yields null.
			CombinedBasicProject cbp = RankingDataMap.getProject(getSandbox(SandboxRankingData.this), projId);
			return (cbp != null) ? cbp.getProject() : null;
		}   //getProject

		public String getCriteriaName() {
			// The index one past the last criterion is the combined column built by buildObjects,
			// which gets the localized combined label.
			if (critIdx < ranking.getCriteriaCount()) {
				return (String) ranking.getCriterion(critIdx);
			} else {
				return bundle.getString("_COMBINED_");
			}
		}   //getCriteriaName

		public String getStatus() {
			// Both names come from the user ranking's state; manager rows use ranking state names
			// and user rows use working state names.
			boolean isBase = (ranking == baseRanking);
			if (baseRanking == null) {
				// A row without a user ranking has an empty status.
				return "";
			}
			int status = baseRanking.getUserState();
			return (isBase) ? RankingData.getRankingStateName(status) : RankingData.getWorkingStateName(status);
		}   //getStatus

		public double getCriteriaWeight() {
			// The combined column has no weight of its own and reports -1.
			double result = -1.0;
			if (critIdx < ranking.getCriteriaCount()) {
				result = ranking.getCriterionWeight(critIdx);
			}
			return result;
		}   //getCriteriaWeight

		@Override
		public int getFieldDataProviderId() {
			return 28;
		}

		@Override
		public FieldListProvider getFieldListProvider(FieldSandbox sb) {
			// Treats the field sandbox as a Sandbox and returns that sandbox's ranking data
			// provider.
			return ((Sandbox) sb).getRankingDataProvider();
		}

		@Override
		public long getInternalId() {
			// Rows are built on demand and have no stored id, summary, user data block or undo
			// support.
			return -1;
		}

		@Override
		public ExtIterator getSummaryIterator() {
			return null;
		}

		@Override
		public UserDataBlock getUserDataBlock() {
			return null;
		}

		@Override
		public boolean isUndoable() {
			return false;
		}

		@Override
		public FieldDataProvider getFieldDataProvider() {
			// The row serves as its own data provider and holder.
			return this;
		}

		@Override
		public FieldDataProviderProvider getFDPHolder(Sandbox sb) {
			return this;
		}

		/**
		 * Public state read by the fields; ranking is the manager layout, and baseRanking, which
		 * may be null, is the source of values.
		 */
		public Ranking ranking;
		public Ranking baseRanking;
		public long portId;
		public long userId;
		public int rankIdx;
		public int critIdx;
		public PortfolioFolder folder;
		public BasicUser user;
	}   //nested class RankingDataObject

	protected static class RankField extends DefaultField {
		public static final long serialVersionUID = -4464880022344255917L;

		public RankField() {
		}

		public RankField(Sandbox sb) {
			// Field 0 of provider 28; the nested fields are numbered 0 to 6 in the order
			// initialize adds them.
			super(28, 0, 1, SandboxRankingData.bundle, "Rank", null, new FieldDoubleData(sb), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldRankingData.Rank");
		}

		@Override
		public FieldData fetchData(FieldSandbox sb, FieldDataProvider object, Slot slot) {
			// Casts without checking, so only RankingDataObject rows may be passed; unmatched
			// cells come back as -1.
			return new FieldDoubleData(sb, ((RankingDataObject) object).getRankValue());
		}   //fetchData
	}   //nested class RankField

	protected static class PortfolioFolderField extends DefaultField implements ReferenceInterface, HierarchyMaskingField {
		public static final long serialVersionUID = -1;

		public PortfolioFolderField() {
		}

		public PortfolioFolderField(Sandbox sb) {
			super(28, 1, 17, SandboxRankingData.bundle, "Portfolio", null, new FieldStringData(sb), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldRankingData.Portfolio");
		}

		@Override
		public FieldData fetchData(FieldSandbox sb, FieldDataProvider object, Slot slot) {
			PortfolioFolder folder = ((RankingDataObject) object).getPortfolioFolder();
			// An unresolved folder shows as an empty name rather than null.
			return new FieldStringData(sb, (folder != null) ? folder.getName() : "");
		}   //fetchData

		@Override
		public Object resolve2(FieldSandbox sb, FieldDataProvider object, Slot slot) {
			return ((RankingDataObject) object).getPortfolioFolder();
		}   //resolve2

		@Override
		public ExtIterator getIterator(FieldSandbox sb) {
			// Candidate values for the reference are all descendants of the sandbox's portfolio
			// folder list.
			return ((Sandbox) sb).getPortfolioFolderList().descendants();
		}

		@Override
		public boolean isLoop() {
			return false;
		}

		@Override
		public int getLevel(FieldDataProvider object) {
			PortfolioFolder folder = ((RankingDataObject) object).getPortfolioFolder();
			// Rows whose folder cannot be found sit at level 0 and mask to an empty label.
			return (folder != null) ? folder.getLevel() : 0;
		}   //getLevel

		@Override
		public String maskLabel(FieldDataProvider object, int fromPos, int toPos) {
			PortfolioFolder folder = ((RankingDataObject) object).getPortfolioFolder();
			return (folder != null) ? folder.substring(fromPos, toPos) : "";
		}   //maskLabel
	}   //nested class PortfolioFolderField

	protected static class ProjectField extends DefaultField implements ReferenceInterface {
		public static final long serialVersionUID = -4464880022344255917L;

		public ProjectField() {
		}

		public ProjectField(Sandbox sb) {
			super(28, 2, 17, SandboxRankingData.bundle, "Project", null, new FieldStringData(sb), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldRankingData.Project");
		}

		@Override
		public FieldData fetchData(FieldSandbox sb, FieldDataProvider object, Slot slot) {
			// Unlike the rank field, this checks the object type and falls back to an empty string
			// for other objects or missing projects.
			if (object instanceof RankingDataObject) {
				Project proj = ((RankingDataObject) object).getProject();
				if (proj != null) {
					return new FieldStringData(sb, proj.getName());
				}
			}
			return new FieldStringData(sb, "");
		}   //fetchData

		@Override
		public Object resolve2(FieldSandbox sb, FieldDataProvider object, Slot slot) {
			return ((RankingDataObject) object).getProject();
		}   //resolve2

		@Override
		public ExtIterator getIterator(FieldSandbox sb) {
			// Candidate projects come from the sandbox's full project list.
			return ((Sandbox) sb).getProjectList().getIterator();
		}

		@Override
		public boolean isLoop() {
			return false;
		}
	}   //nested class ProjectField

	protected static class UserField extends UserNameField {
		public static final long serialVersionUID = 4594356191991706577L;

		public UserField() {
		}

		public UserField(Sandbox sb) {
			super(sb, 28, 3, 1, SandboxRankingData.bundle, "User", null);
			setOptionOne(true);
			setLabel("fldRankingData.User");
		}

		@Override
		public FieldData fetchData(FieldSandbox sb, FieldDataProvider object, Slot slot) {
			if (object instanceof RankingDataObject) {
				// user id -99 marks the manager's record
				if (((RankingDataObject) object).getUserId() == -99L) {
					// Shows the localized manager-record text in place of a user name.
					return new FieldStringData(sb, bundle.getString("_Manager_Record_"));
				} else {
					return super.fetchData(sb, object, slot);
				}
			}
			return new FieldStringData(sb, "");
		}   //fetchData

		@Override
		public void setUser(FieldSandbox sb, FieldDataProvider object, BasicUser bu) {
			// Ignores any assignment, so the user column cannot be changed through this field.
			return;
		}   //setUser

		@Override
		public BasicUser lookupUser(FieldSandbox sb, FieldDataProvider object) {
			BasicUser result = null;
			if (object instanceof RankingDataObject) {
				// Returns the row's cached user; other objects get null.
				result = ((RankingDataObject) object).getUser();
			}
			return result;
		}   //lookupUser
	}   //nested class UserField

	protected static class CriteriaNameField extends DefaultField {
		public static final long serialVersionUID = -4464880022344255917L;

		public CriteriaNameField() {
		}

		public CriteriaNameField(Sandbox sb) {
			super(28, 4, 1, SandboxRankingData.bundle, "Criteria", null, new FieldStringData(sb), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldRankingData.Criteria");
		}

		@Override
		public FieldData fetchData(FieldSandbox sb, FieldDataProvider object, Slot slot) {
			// Combined-column rows show the localized combined label.
			return new FieldStringData(sb, ((RankingDataObject) object).getCriteriaName());
		}   //fetchData
	}   //nested class CriteriaNameField

	protected static class CriteriaWeightField extends DefaultField {
		public static final long serialVersionUID = -4464880022344255917L;

		public CriteriaWeightField() {
		}

		public CriteriaWeightField(Sandbox sb) {
			super(28, 5, 1, SandboxRankingData.bundle, "Criteria Weight", null, new FieldDoubleData(sb), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldRankingData.CriteriaWeight");
		}

		@Override
		public FieldData fetchData(FieldSandbox sb, FieldDataProvider object, Slot slot) {
			// Combined-column rows report -1 here.
			return new FieldDoubleData(sb, ((RankingDataObject) object).getCriteriaWeight());
		}   //fetchData
	}   //nested class CriteriaWeightField

	protected static class StatusField extends DefaultField {
		public static final long serialVersionUID = -4464880022344255918L;

		public StatusField() {
		}

		public StatusField(Sandbox sb) {
			super(28, 6, 1, SandboxRankingData.bundle, "Status", null, new FieldStringData(sb), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldRankingData.Status");
		}

		@Override
		public FieldData fetchData(FieldSandbox sb, FieldDataProvider object, Slot slot) {
			// Empty for rows that have no user ranking.
			return new FieldStringData(sb, ((RankingDataObject) object).getStatus());
		}   //fetchData
	}   //nested class StatusField
}
