/*
 * Keeps a per-user library of books, series and shelves in a DBFlow database behind static
 * methods. Every call works against the static currentUser, so initialize (or switchUser) must run
 * before anything else. A permit becomes a UserBook placed on the user's type 0 shelf through
 * ShelfSeries and ShelfBook link rows. Moves and deletes rewrite those link rows, then prune
 * ShelfSeries and Book rows that nothing refers to any more, and post a DataChangeEvent. Sorted
 * listings are returned as unexecuted Where queries, and manual ordering uses double positions
 * placed midway between neighbours.
 */
package jp.velvaro.mdviewer.data;

import android.content.Context;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.data.event.DataChangeEvent;
import jp.velvaro.mdviewer.data.event.UserChangeEvent;
import jp.velvaro.mdviewer.data.model.Author;
import jp.velvaro.mdviewer.data.model.Author_Table;
import jp.velvaro.mdviewer.data.model.Book;
import jp.velvaro.mdviewer.data.model.Book_Table;
import jp.velvaro.mdviewer.data.model.Publisher;
import jp.velvaro.mdviewer.data.model.Right;
import jp.velvaro.mdviewer.data.model.Series;
import jp.velvaro.mdviewer.data.model.Series_Table;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.data.model.ShelfBook;
import jp.velvaro.mdviewer.data.model.ShelfBook_Table;
import jp.velvaro.mdviewer.data.model.ShelfSeries;
import jp.velvaro.mdviewer.data.model.ShelfSeries_Table;
import jp.velvaro.mdviewer.data.model.Shelf_Table;
import jp.velvaro.mdviewer.data.model.User;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.data.model.UserBook_Table;
import jp.velvaro.mdviewer.data.model.User_Table;
import jp.velvaro.mdviewer.library.BookDeleteEvent;

public class DB {

	/**
	 * Set only by switchUser. getCurrentUserId and most queries dereference it directly, so it
	 * must be non-null before they are called.
	 */
	private static User currentUser;

	/**
	 * Read in initialize before switchUser runs, because switchUser uses them to name the default
	 * shelves it may create.
	 */
	private static String shelfName;
	private static String secretShelfName;

	public static boolean isSupported() {
		return true;
	}

	public static void initialize(Context context, String currentUserId) {

		shelfName = context.getString(R.string.shelf);
		secretShelfName = context.getString(R.string.secret_shelf);

		// dbflow initialize
		FlowManager.init(context);

		// A null id selects the "guest" user.
		switchUser(currentUserId);
	}

	public static UserBook addBookFromPermit(MDCMSPermit permit) {

		// Composite key of service and permit, e.g. service_id "s1" and permit_id "42" give
		// "s1/42".
		String bookId = permit.service_id + "/" + permit.permit_id;

		// The lookup is scoped to the current user. A permit the user already has returns the
		// existing row, with nothing created and no event posted.
		UserBook userBook = findUserBook(bookId);

		if (userBook != null) {
			return userBook;
		}

		Publisher publisher = Publisher.create(permit.publisher_id, permit.publisher_name, permit.publisher_read);
		Author author = Author.create(permit.author_id, permit.author_name, permit.author_read);

		Series series = Series.create(permit.title_id, permit.title_name, permit.title_read, permit.title_info, permit.magazine_name, publisher, author);

		// permit.row is passed through unchanged to Book.create.
		Book book = Book.create(bookId, permit.permit_name, permit.permit_read, permit.permit_info, series, permit.row);

		// New books always land on the current user's type 0 shelf.
		Shelf shelf = getNormalShelf();

		// The UserBook must exist before ShelfBook.create can reference it.
		userBook = UserBook.create(currentUser, book);

		ShelfSeries.createWith(shelf, series);

		ShelfBook.create(shelf, userBook);

		notifyDataChanged();

		return userBook;
	}

	public static User switchUser(String userId) {
		// Captured before userId is replaced by "guest", so the guest-merge branch below runs only
		// for real ids.
		boolean isGuest = userId == null;
		boolean firstTime = false;

		if (userId == null) {
			userId = "guest";
		}

		// Switching to the user already active returns early, with no shelf check and no
		// UserChangeEvent.
		if (currentUser != null && currentUser.userId.equals(userId)) {
			return currentUser;
		}

		currentUser = User.findById(userId);

		if (currentUser == null) {

			firstTime = true;

			currentUser = User.create(userId);

			// Only a first-time non-guest login looks up the "guest" record. If that record
			// exists, its UserBook and Shelf rows are matched to the new user id, and firstTime is
			// cleared, so the event does not report a first visit.
			if (!isGuest) {

				User guest = User.findById("guest");

				if (guest != null) {
					SQLite.update(UserBook.class)
							.set(UserBook_Table.userId.eq(currentUser.userId))
							.where(UserBook_Table.userId.is(guest.userId)).execute();

					SQLite.update(Shelf.class)
							.set(Shelf_Table.userId.eq(currentUser.userId))
							.where(Shelf_Table.userId.is(guest.userId)).execute();

					// The guest row is deleted only after its books and shelves have been moved to
					// the new user, so a later first-time user finds no guest to merge.
					guest.delete();

					firstTime = false;
				}
			}
		}

		// Runs for new and existing users alike, so after any switch the user has at least one
		// type 0 and one type 1 shelf.
		if (currentUser.getShelvesByType(0).size() == 0) {
			Shelf.create(currentUser, shelfName, 0);
		}

		if (currentUser.getShelvesByType(1).size() == 0) {
			Shelf.create(currentUser, secretShelfName, 1);
		}

		// Posted after the default shelves exist, so listeners can query them.
		AppBus.post(new UserChangeEvent(currentUser, firstTime));

		return currentUser;
	}

	public static void deleteUserBook(UserBook book) {
		// Only the user's link is deleted here. The Book row goes later, through
		// removeOrphanBooks, once no UserBook of any user refers to it.
		book.delete();

		removeOrphanBooks();

		notifyDataChanged();
	}

	public static String getCurrentUserId() {
		return currentUser.userId;
	}

	public static void resetDatabase() {
		// Only the DBFlow state is reset. currentUser and the shelf names keep their values.
		FlowManager.reset();
	}

	public static Right addRight(byte[] code, String expiresTime, UserBook userBook) {
		// Every existing right of this user book is deleted first, so afterwards the book holds
		// only the right created below.
		for (Right right : userBook.getRights()) {
			right.delete();
		}

		Right right = Right.create(code, expiresTime, userBook);

		notifyDataChanged();

		return right;
	}

	public static String getShelfName() {
		return shelfName;
	}

	public static String getSecretShelfName() {
		return secretShelfName;
	}

	public static UserBook findUserBook(String bookId) {
		return UserBook.findByUserAndBookId(currentUser, bookId);
	}

	/**
	 * Returns the type 0 shelf. Types 0 and 1 are the shelf kinds that switchUser guarantees.
	 */
	private static Shelf getNormalShelf() {
		return currentUser.getShelfByType(0);
	}

	private static Shelf getSecretShelf() {
		return currentUser.getShelfByType(1);
	}

	/**
	 * secret maps to type 1 and otherwise to type 0. The name argument is null.
	 */
	public static Shelf getOrCreateShelf(boolean secret) {
		return Shelf.create(currentUser, null, secret ? 1 : 0);
	}

	public static List<Shelf> getShelves(boolean secret) {
		return currentUser.getShelvesByType(secret ? 1 : 0);
	}

	public static Series getSeries(String seriesId) {
		return Series.findById(seriesId);
	}

	// Books of the current user that sit on a secret shelf
	public static List<Book> getSecretShelfBooks() {
		// The user-id filter is qualified with the "UB" alias given to the UserBook join. The type
		// 1 condition limits results to secret shelves.
		return new Select().from(Book.class)
				.join(UserBook.class, Join.JoinType.INNER).as("UB")
				.using(Book_Table.bookId)
				.join(ShelfBook.class, Join.JoinType.INNER)
				.using(UserBook_Table.userBookId)
				.join(Shelf.class, Join.JoinType.INNER)
				.using(Shelf_Table.shelfId)
				.where(User_Table.userId.withTable(NameAlias.of("UB")).is(getCurrentUserId()))
				.and(Shelf_Table.type.is(1))
				.queryList();
	}

	public static List<UserBook> getUserBooks() {
		return UserBook.findByUser(currentUser);
	}

	/**
	 * The ids are ShelfSeries ids. A boolean target resolves to the user's single type 1 or type 0
	 * shelf.
	 */
	public static void moveSeriesToShelf(long[] seriesIds, boolean secretShelf) {
		moveSeriesToShelfId(seriesIds, (secretShelf) ? getSecretShelf().getId() : getNormalShelf().getId());
	}

	public static void moveSeriesToShelfId(long[] seriesIds, long shelfId) {
		List<Long> ids = new ArrayList<>();

		for (int i = 0; i < seriesIds.length; i++) {
			ids.add(seriesIds[i]);
		}

		// Selects every ShelfBook on the same shelf as a chosen ShelfSeries whose book belongs to
		// that series. In other words, it selects all copies of the chosen series on their current
		// shelf.
		Where subQuery = SQLite.select(ShelfBook_Table.id).from(ShelfSeries.class)
			.join(ShelfBook.class, Join.JoinType.INNER)
			.using(Shelf_Table.shelfId)
			.join(UserBook.class, Join.JoinType.INNER)
			.using(UserBook_Table.userBookId)
			.join(Book.class, Join.JoinType.INNER)
			.using(Book_Table.bookId, Series_Table.seriesId)
			.where(ShelfSeries_Table.id.in(ids));

		// The books must be moved before orphan cleanup. Otherwise the old ShelfSeries rows would
		// still have books and would survive.
		Where<ShelfBook> query = SQLite.update(ShelfBook.class).set(ShelfBook_Table.shelfId.is(shelfId)).where(ShelfBook_Table.id.in(subQuery));
		query.executeUpdateDelete();

		// Re-reads the selected ShelfSeries to learn their series ids, then creates a link for
		// each one on the target shelf.
		List<ShelfSeries> shelfSerieses = new Select().from(ShelfSeries.class).where(ShelfSeries_Table.id.in(ids)).queryList();

		for (ShelfSeries ss : shelfSerieses) {
			ShelfSeries.create(shelfId, ss.getSeriesId());
		}

		// The old ShelfSeries rows now have no books left on their shelf, so this deletes them.
		removeOrphanShelfSeries();

		notifyDataChanged();
	}

	public static void moveBooksToShelf(long[] bookIds, boolean secretShelf) {
		moveBooksToShelfId(bookIds, (secretShelf) ? getSecretShelf().getId() : getNormalShelf().getId());
	}

	/**
	 * The ids here are ShelfBook ids, not Book ids.
	 */
	public static void moveBooksToShelfId(long[] bookIds, long shelfId) {
		List<Long> ids = new ArrayList<>();

		for (int i = 0; i < bookIds.length; i++) {
			ids.add(bookIds[i]);
		}

		Where<ShelfBook> query = SQLite.update(ShelfBook.class).set(ShelfBook_Table.shelfId.is(shelfId)).where(ShelfBook_Table.id.in(ids));
		query.executeUpdateDelete();

		// groupBy yields one row per series of the moved books. Each series then gets one link on
		// the target shelf, and the source link is pruned below if that shelf no longer holds any
		// of its books.
		List<Series> seriesList = SQLite.select(Book_Table.seriesId).from(Series.class)
			.join(Book.class, Join.JoinType.INNER)
			.using(Series_Table.seriesId)
			.join(UserBook.class, Join.JoinType.INNER)
			.using(Book_Table.bookId)
			.join(ShelfBook.class, Join.JoinType.INNER)
			.using(UserBook_Table.userBookId)
			.where(ShelfBook_Table.id.in(ids))
			.groupBy(Series_Table.seriesId)
			.queryList();

		for (Series series : seriesList) {
			ShelfSeries.create(shelfId, series.seriesId);
		}

		removeOrphanShelfSeries();

		notifyDataChanged();
	}

	/**
	 * Expects shelves in on-screen order with ascending position. Only the moved shelf is
	 * rewritten, to the midpoint of its new neighbours. Example with positions [0,1,2,3]: moving 0
	 * to 2 gives shifter 1, prev 2 and next 3, so the new position is 2.5. Moving 3 to 1 gives
	 * prev 0 and next 1, so 0.5. Moving 0 to 3 gives prev 3, and since index 4 is past the end,
	 * next is 5, so 4.
	 */
	public static void reorderShelves(List<Shelf> shelves, int sourcePosition, int targetPosition) {
		int positionShifter = 0;

		if (sourcePosition < targetPosition) {
			positionShifter = 1;
		}

		// When moving downward, the source still occupies an earlier slot in the list, so both
		// neighbour indexes shift up by one.
		double prevPosition = (targetPosition - 1 + positionShifter) < 0 ? 0 : shelves.get(targetPosition - 1 + positionShifter).position;
		double nextPosition = (targetPosition + positionShifter) < shelves.size() ? shelves.get(targetPosition + positionShifter).position : 2.0 + prevPosition;
		Shelf shelf = shelves.get(sourcePosition);
		shelf.position = (prevPosition + nextPosition) / 2.0;
		shelf.save();

		notifyDataChanged();
	}

	/**
	 * Reads neighbour positions from the cursor, leaving the cursor moved as a side effect, and
	 * writes only the dragged row. Example: moving from 1 to 3 makes sourcePosition 3 and
	 * targetPosition 4, giving the midpoint of rows 3 and 4. If row 4 does not exist, prev stays
	 * 0. Moving from 3 to 0 makes sourcePosition -1, so next is prev+2 and the new value is row
	 * 0's position plus 1.
	 */
	public static void updateItemPosition(Cursor cursor, long id, int position, int targetPosition, boolean isSeries) {
		Class<?> tableClass = (isSeries) ? ShelfSeries.class : ShelfBook.class;

		// Column names depend on the select that produced the cursor. A missing column makes
		// getColumnIndex return -1.
		int column = cursor.getColumnIndex((isSeries) ? "series_position" : "book_position");

		int sourcePosition;
		if (position < targetPosition) {
			sourcePosition = targetPosition++;
		} else {
			sourcePosition = targetPosition - 1;
		}


		double prevPosition = 0;
		if (targetPosition < cursor.getCount()) {
			cursor.moveToPosition(targetPosition);
			prevPosition = cursor.getDouble(column);
		}

		double nextPosition = 0;
		if (sourcePosition < 0) {
			nextPosition = 2.0 + prevPosition;
		} else {
			cursor.moveToPosition(sourcePosition);
			nextPosition = cursor.getDouble(column);
		}

		double newPosition = (prevPosition + nextPosition) / 2.0;

		if (isSeries) {
			SQLite.update(tableClass).set(ShelfSeries_Table.position.is(newPosition))
				.where(ShelfSeries_Table.id.is(id)).executeUpdateDelete();
		} else {
			SQLite.update(tableClass).set(ShelfBook_Table.position.is(newPosition))
				.where(ShelfBook_Table.id.is(id)).executeUpdateDelete();
		}

		notifyDataChanged();
	}

	/**
	 * Books of one series on one shelf, in ascending sortOrder. The ShelfBook id is aliased "_id"
	 * in the result.
	 */
	public static Where<ShelfBook> queryShelfBooks(long shelfId, String seriesId) {
		return SQLite.select(Property.ALL_PROPERTY, ShelfBook_Table.id.as("_id"))
			.from(ShelfBook.class)
			.join(UserBook.class, Join.JoinType.INNER).using(UserBook_Table.userBookId)
			.join(Book.class, Join.JoinType.INNER).using(Book_Table.bookId)
			.join(Series.class, Join.JoinType.INNER).using(Series_Table.seriesId)
			.join(Author.class, Join.JoinType.INNER).using(Author_Table.authorId)
			.where(ShelfBook_Table.shelfId.is(shelfId))
			.and(Book_Table.seriesId.is(seriesId))
			.orderBy(Book_Table.sortOrder, true);
	}

	/**
	 * Default means the stored position, descending. The other values sort by reading and name, or
	 * by time added.
	 */
	public static enum SortType {
		Default,
		Title,
		Author,
		Add
	}

	public static Where<ShelfBook> queryShelfBooksSorted(long shelfId, SortType sort) {
		Where<ShelfBook> query = SQLite.select(Property.ALL_PROPERTY, ShelfBook_Table.id.as("_id"))
			.from(ShelfBook.class)
			.join(UserBook.class, Join.JoinType.INNER).using(UserBook_Table.userBookId)
			.join(Book.class, Join.JoinType.INNER).using(Book_Table.bookId)
			.join(Series.class, Join.JoinType.INNER).using(Series_Table.seriesId)
			.join(Author.class, Join.JoinType.INNER).using(Author_Table.authorId)
			.where(ShelfBook_Table.shelfId.is(shelfId));

		switch (sort) {
			case Title:
				return query.orderBy(Series_Table.reading, true).orderBy(Series_Table.name, true).orderBy(Book_Table.sortOrder, true);
			case Author:
				return query.orderBy(Author_Table.reading, true).orderBy(Author_Table.name, true).orderBy(Series_Table.reading, true).orderBy(Series_Table.name, true).orderBy(Book_Table.sortOrder, true);
			case Add:
				// Newest addedAt first, with userBookId as the tie-breaker for equal timestamps.
				return query.orderBy(UserBook_Table.addedAt, false).orderBy(UserBook_Table.userBookId, false);
			default:
				return query.orderBy(ShelfBook_Table.position, false);
		}
	}

	/**
	 * Groups rows into one per series. The extra max column holds the latest addedAt for Add,
	 * otherwise the highest sortOrder. Joining Book on both bookId and seriesId keeps only books
	 * that belong to the linked series.
	 */
	public static Where<ShelfSeries> queryShelfSeriesSorted(long shelfId, SortType sort) {
		Where<ShelfSeries> query = SQLite.select(Property.ALL_PROPERTY
			, ShelfSeries_Table.id.as("_id")
			, Method.max((sort == SortType.Add) ? UserBook_Table.addedAt : Book_Table.sortOrder)
		)
			.from(ShelfSeries.class)
			.join(ShelfBook.class, Join.JoinType.INNER).using(Shelf_Table.shelfId)
			.join(UserBook.class, Join.JoinType.INNER).using(UserBook_Table.userBookId)
			.join(Book.class, Join.JoinType.INNER).using(Book_Table.bookId, Series_Table.seriesId)
			.join(Series.class, Join.JoinType.INNER).using(Series_Table.seriesId)
			.join(Author.class, Join.JoinType.INNER).using(Author_Table.authorId)
			.where(ShelfSeries_Table.shelfId.is(shelfId))
			.groupBy(Book_Table.seriesId);
		switch (sort) {
			case Title:
				return query.orderBy(Series_Table.reading, true).orderBy(Series_Table.name, true).orderBy(Book_Table.sortOrder, true);
			case Author:
				return query.orderBy(Author_Table.reading, true).orderBy(Author_Table.name, true).orderBy(Series_Table.reading, true).orderBy(Series_Table.name, true).orderBy(Book_Table.sortOrder, true);
			case Add:
				return query.orderBy(UserBook_Table.addedAt, false).orderBy(UserBook_Table.userBookId, false);
			default:
				return query.orderBy(ShelfSeries_Table.position, false);
		}
	}

	/**
	 * Deletes the UserBooks on the shelf, not just their links, and then the shelf itself. The
	 * subquery reads ShelfBook by shelfId, so it runs before the shelf is removed.
	 */
	public static void deleteShelf(long shelfId) {
		Where subQuery = SQLite.select(ShelfBook_Table.userBookId).from(ShelfBook.class).where(ShelfBook_Table.shelfId.is(shelfId));
		SQLite.delete().from(UserBook.class).where(UserBook_Table.userBookId.in(subQuery)).execute();

		Delete.table(Shelf.class, Shelf_Table.shelfId.is(shelfId));

		removeOrphanBooks();

		notifyDataChanged();
	}

	public static void deleteShelfBooks(long[] shelfBookIds) {
		ArrayList<Long> ids = new ArrayList<>();

		for (int i = 0; i < shelfBookIds.length; i++) {
			ids.add(shelfBookIds[i]);
		}

		// Each ShelfBook id is resolved to its UserBook, and that UserBook is what gets deleted.
		Where subQuery = SQLite.select(ShelfBook_Table.userBookId).from(ShelfBook.class).where(ShelfBook_Table.id.in(ids));
		SQLite.delete().from(UserBook.class).where(UserBook_Table.userBookId.in(subQuery)).execute();

		// Series links may now be empty, so they are pruned before Book rows that have lost their
		// last owner.
		removeOrphanShelfSeries();

		removeOrphanBooks();

		notifyDataChanged();
	}

	public static void deleteShelfSeries(long[] shelfSeriesIds) {
		ArrayList<Long> ids = new ArrayList<>();

		for (int i = 0; i < shelfSeriesIds.length; i++) {
			ids.add(shelfSeriesIds[i]);
		}

		// Uses the same shelf-and-series join as moveSeriesToShelfId to find every user book of
		// the chosen series on those shelves.
		Where subQuery = SQLite.select(UserBook_Table.userBookId).from(ShelfSeries.class)
			.join(ShelfBook.class, Join.JoinType.INNER).using(Shelf_Table.shelfId)
			.join(UserBook.class, Join.JoinType.INNER).using(UserBook_Table.userBookId)
			.join(Book.class, Join.JoinType.INNER).using(Book_Table.bookId, Series_Table.seriesId)
			.where(ShelfSeries_Table.id.in(ids));
		SQLite.delete().from(UserBook.class).where(UserBook_Table.userBookId.in(subQuery)).execute();
		// The selected links are deleted directly instead of waiting for orphan cleanup.
		SQLite.delete().from(ShelfSeries.class).where(ShelfSeries_Table.id.in(ids)).execute();

		removeOrphanBooks();

		notifyDataChanged();
	}

	private static void removeOrphanBooks() {
		// A LEFT OUTER JOIN from Book (aliased B) to UserBook leaves a null book id for books that
		// no user holds.
		List<Book> orphanBooks = SQLite.select(
			Property.ALL_PROPERTY,
			UserBook_Table.bookId.withTable(NameAlias.of("UserBook")).as("user_book_book_id"),
			Book_Table.bookId.withTable(NameAlias.of("B")).as("book_book_id")
		).from(Book.class).as("B")
			.join(UserBook.class, Join.JoinType.LEFT_OUTER).using(Book_Table.bookId)
			.where(UserBook_Table.bookId.as("user_book_book_id").isNull())
			.queryList();

		for (Book orphanBook : orphanBooks) {
			// Each orphan's id is posted before its row is deleted.
			AppBus.post(new BookDeleteEvent(orphanBook.bookId));

			orphanBook.delete();
		}
	}

	private static void removeOrphanShelfSeries() {
		// Pairs each ShelfBook's shelf with its book's series. The ShelfBook id is kept as SB_id
		// so a missing match can be detected.
		Where subQuery = SQLite.select(ShelfBook_Table.shelfId, Book_Table.seriesId, ShelfBook_Table.id.as("SB_id")).from(ShelfBook.class)
			.join(UserBook.class, Join.JoinType.INNER).using(UserBook_Table.userBookId)
			.join(Book.class, Join.JoinType.INNER).using(Book_Table.bookId)
			.where();
		// A ShelfSeries whose (shelfId, seriesId) matches no row from the subquery gets a null
		// SB_id and counts as an orphan.
		Where orphans = SQLite.select(ShelfSeries_Table.id).from(ShelfSeries.class)
			.join(subQuery, Join.JoinType.LEFT_OUTER).using(ShelfSeries_Table.shelfId, ShelfSeries_Table.seriesId)
			.where(ShelfBook_Table.id.as("SB_id").isNull());
		SQLite.delete().from(ShelfSeries.class)
			.where(ShelfSeries_Table.id.in(orphans))
			.execute();
	}

	/**
	 * Every mutating method ends here, after its writes are complete.
	 */
	private static void notifyDataChanged() {
		AppBus.getBus().post(new DataChangeEvent());
	}
}
