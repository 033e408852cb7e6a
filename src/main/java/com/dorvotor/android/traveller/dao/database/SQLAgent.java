/*
 * Defines the SQLite schema of the traveller database as public table and column name constants
 * plus private CREATE TABLE strings, and opens it through Android's SQLiteOpenHelper. When the
 * database file does not exist yet, onCreate runs all twelve statements. Action rows are the root,
 * and every other table stores an ActionId; Trip's children also store a TripId. These are plain
 * integer columns with no foreign-key constraints, so linked rows are not removed automatically.
 * When an existing file carries an older version number, onUpgrade rebuilds Equipment and Trip by
 * copying into a temporary table, dropping the old table and renaming.
 */
package com.dorvotor.android.traveller.dao.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLAgent extends SQLiteOpenHelper {
	/**
	 * Raising this number makes the helper call onUpgrade for files stored with a lower version. A
	 * schema change therefore needs three things: a bump here, a matching `oldVersion < N` block
	 * in onUpgrade, and the same change in the CREATE strings used by onCreate.
	 */
	private static final int DATABASE_VERSION=9;
	/**
	 * Changing the file name opens a different, empty database, built by onCreate, instead of
	 * upgrading the existing file.
	 */
	public static final String DATABASE_NAME="traveller.s3db";
	
	/**
	 * Name, Description and Image are reused across several tables with different nullability;
	 * Description is NOT NULL in Hotel and Spending but nullable here. Dates are stored as
	 * NVARCHAR(10), which SQLite gives TEXT affinity, and the length is not enforced.
	 */
	public static final String TABLE_ACTION="Action";
	public static final String KEY_ACTIONID="ActionId";
	public static final String KEY_NAME="Name";
	public static final String KEY_DESCRIPTION="Description";
	public static final String KEY_DEPARTUREDATE="DepartureDate";
	public static final String KEY_BACKHOMEDATE="BackHomeDate";
	public static final String KEY_EVALUATION="Evaluation";
	public static final String KEY_IMAGE="Image";
	//Create table Action
	private static final String SQL_ACTION="CREATE TABLE Action ("+KEY_ACTIONID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			KEY_NAME+" TEXT  NOT NULL, "+
			KEY_DESCRIPTION+" TEXT  NULL, "+
			KEY_DEPARTUREDATE+" NVARCHAR(10)  NULL, "+
			KEY_BACKHOMEDATE+" NVARCHAR(10)  NULL, "+
			KEY_EVALUATION+" TEXT  NULL, "+
			KEY_IMAGE+" TEXT  NULL)";
	/**
	 * Trip rows belong to an Action through ActionId only by convention, because no REFERENCES
	 * clause is declared.
	 */
	public static final String TABLE_TRIP="Trip";
	public static final String KEY_TRIPID="TripId";
	public static final String KEY_DAYS="Days";
	public static final String KEY_STARTING="Starting";
	public static final String KEY_DESTINATION="Destination";
	public static final String KEY_MILEAGE="Mileage";
	public static final String KEY_HOURS="Hours";
	public static final String KEY_DIARY="Diary";
	public static final String KEY_MICROBLOG="MicroBlog";
	//Create table Trip
	private static final String SQL_TRIP="CREATE TABLE Trip ("+KEY_TRIPID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			KEY_ACTIONID+" INTEGER  NOT NULL, "+
			KEY_DAYS+" INTEGER  NOT NULL, "+
			KEY_STARTING+" TEXT  NOT NULL, "+
			KEY_DESTINATION+" TEXT  NOT NULL, "+
			KEY_MILEAGE+" INTEGER  NOT NULL, "+
			KEY_HOURS+" INTEGER  NOT NULL, "+
			KEY_DIARY+" TEXT  NULL, "+
			KEY_MICROBLOG+" TEXT  NULL)";
	/**
	 * Route rows carry both TripId and ActionId. The start point columns are all NOT NULL while
	 * the end point, Mode, Policy and PlanIndex columns are nullable, so a row can be stored with
	 * only its start known.
	 */
	public static final String TABLE_ROUTE="Route";
	public static final String KEY_ROUTEID="RouteId";
	public static final String KEY_STARTLONGITUDE="StartLongitude";
	public static final String KEY_STARTLATITUDE="StartLatitude";
	public static final String KEY_STARTNAME="StartName";
	public static final String KEY_STARTCITY="StartCity";
	public static final String KEY_STARTADDRESS="StartAddress";
	public static final String KEY_ENDLONGITUDE="EndLongitude";
	public static final String KEY_ENDLATITUDE="EndLatitude";
	public static final String KEY_ENDNAME="EndName";
	public static final String KEY_ENDCITY="EndCity";
	public static final String KEY_ENDADDRESS="EndAddress";
	public static final String KEY_MODE="Mode";
	public static final String KEY_POLICY="Policy";
	public static final String KEY_PLANINDEX="PlanIndex";
	//Create table Route
	private static final String SQL_ROUTE="CREATE TABLE Route ("+KEY_ROUTEID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			KEY_TRIPID+" INTEGER  NOT NULL, "+
			KEY_ACTIONID+" INTEGER  NOT NULL, "+
			KEY_STARTLONGITUDE+" INTEGER  NOT NULL, "+
			KEY_STARTLATITUDE+" INTEGER  NOT NULL, "+
			KEY_STARTNAME+" TEXT  NOT NULL, "+
			KEY_STARTCITY+" NVARCHAR(10)  NOT NULL, "+
			KEY_STARTADDRESS+" TEXT  NOT NULL, "+
			KEY_ENDLONGITUDE+" INTEGER  NULL, "+
			KEY_ENDLATITUDE+" INTEGER  NULL, "+
			KEY_ENDNAME+" TEXT  NULL, "+
			KEY_ENDCITY+" NVARCHAR(10)  NULL, "+
			KEY_ENDADDRESS+" TEXT  NULL, "+
			KEY_MODE+" NVARCHAR(10)  NULL, "+
			KEY_POLICY+" NVARCHAR(10)  NULL, "+
			KEY_PLANINDEX+" INTEGER  NULL)";
	/**
	 * Unlike FineFood, ScenicSpot and SpecialtyProduct, Hotel requires a Description, so inserts
	 * must supply one.
	 */
	public static final String TABLE_HOTEL="Hotel";
	public static final String KEY_HOTELID="HotelId";
	public static final String KEY_PRICE="Price";
	public static final String KEY_TEL="Tel";
	//Create table Hotel
	private static final String SQL_HOTEL="CREATE TABLE Hotel ("+KEY_HOTELID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			KEY_TRIPID+" INTEGER  NOT NULL, "+
			KEY_ACTIONID+" INTEGER  NOT NULL, "+
			KEY_NAME+" NVARCHAR(20)  NOT NULL, "+
			KEY_DESCRIPTION+" TEXT  NOT NULL, "+
			KEY_PRICE+" TEXT  NULL, "+
			KEY_TEL+" NVARCHAR(20)  NULL, "+
			KEY_IMAGE+" TEXT  NULL)";
	public static final String TABLE_FINEFOOD="FineFood";
	public static final String KEY_FOODID="FoodId";
	//Create table FineFood
	private static final String SQL_FINEFOOD="CREATE TABLE FineFood ("+KEY_FOODID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			KEY_TRIPID+" INTEGER  NOT NULL, "+
			KEY_ACTIONID+" INTEGER  NOT NULL, "+
			KEY_NAME+" NVARCHAR(20)  NOT NULL, "+
			KEY_DESCRIPTION+" TEXT  NULL, "+
			KEY_PRICE+" TEXT  NULL, "+
			KEY_IMAGE+" TEXT  NULL)";
	/**
	 * ScenicSpot keeps its cost in Charge rather than the Price column the sibling item tables
	 * use.
	 */
	public static final String TABLE_SCENICSPOT="ScenicSpot";
	public static final String KEY_SPOTID="SpotId";
	public static final String KEY_CHARGE="Charge";
	//Create table ScenicSpot
	private static final String SQL_SCENICSPOT="CREATE TABLE ScenicSpot ("+KEY_SPOTID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			KEY_TRIPID+" INTEGER  NOT NULL, "+
			KEY_ACTIONID+" INTEGER  NOT NULL, "+
			KEY_NAME+" NVARCHAR(20)  NOT NULL, "+
			KEY_DESCRIPTION+" TEXT  NULL, "+
			KEY_CHARGE+" TEXT  NULL, "+
			KEY_IMAGE+" TEXT  NULL)";
	/**
	 * SpecialtyProduct is the only item table whose Name may be NULL.
	 */
	public static final String TABLE_SPECIALTYPRODUCT="SpecialtyProduct";
	public static final String KEY_PRODUCTID="ProductId";
	//Create table SpecialtyProduct
	private static final String SQL_SPECIALTYPRODUCT="CREATE TABLE SpecialtyProduct ("+KEY_PRODUCTID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			KEY_TRIPID+" INTEGER  NOT NULL, "+
			KEY_ACTIONID+" INTEGER  NOT NULL, "+
			KEY_NAME+" NVARCHAR(20)  NULL, "+
			KEY_DESCRIPTION+" TEXT  NULL, "+
			KEY_PRICE+" TEXT  NULL, "+
			KEY_IMAGE+" TEXT  NULL)";
	/**
	 * Spending needs Abstract, Amount and Description, while Quantity is optional. NUMERIC(10,2)
	 * only sets NUMERIC affinity in SQLite, so neither the precision nor the scale is enforced.
	 */
	public static final String TABLE_SPENDING="Spending";
	public static final String KEY_SPENDINGID="SpendingId";
	public static final String KEY_ABSTRACT="Abstract";
	public static final String KEY_QUANTITY="Quantity";
	public static final String KEY_AMOUNT="Amount";
	//Create table Spending
	private static final String SQL_SPENDING="CREATE TABLE Spending ("+KEY_SPENDINGID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			KEY_TRIPID+" INTEGER  NOT NULL, "+
			KEY_ACTIONID+" INTEGER  NOT NULL, "+
			KEY_ABSTRACT+" NVARCHAR(10)  NOT NULL, "+
			KEY_QUANTITY+" NUMERIC(10,2)  NULL, "+
			KEY_AMOUNT+" NUMERIC(10,2)  NOT NULL, "+
			KEY_DESCRIPTION+" TEXT  NOT NULL)";
	/**
	 * Member links only to Action, not to Trip; every personal column except HealthInfo and Image
	 * is required.
	 */
	public static final String TABLE_MEMBER="Member";
	public static final String KEY_MEMBERID="MemberId";
	public static final String KEY_SEX="Sex";
	public static final String KEY_BIRTHDAY="Birthday";
	public static final String KEY_IDENTITYCARDNUMBER="IdentityCardNumber";
	public static final String KEY_HEALTHINFO="HealthInfo";
	//Create table Member
	private static final String SQL_MEMBER="CREATE TABLE Member ("+KEY_MEMBERID+" INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, "+
			KEY_ACTIONID+" INTEGER  NOT NULL, "+
			KEY_NAME+" NVARCHAR(10)  NOT NULL, "+
			KEY_SEX+" NVARCHAR(1)  NOT NULL, "+
			KEY_BIRTHDAY+" NVARCHAR(10)  NOT NULL, "+
			KEY_IDENTITYCARDNUMBER+" NVARCHAR(20) NOT NULL, "+
			KEY_HEALTHINFO+" TEXT  NULL, "+
			KEY_IMAGE+" TEXT  NULL)";
	/**
	 * SQL_EQUIPMENT must stay identical to the Temp_Equipment definition in onUpgrade, because the
	 * rebuilt table replaces this one on upgraded devices.
	 */
	public static final String TABLE_EQUIPMENT="Equipment";
	public static final String KEY_EQUIPMENTID="EquipmentId";
	public static final String KEY_SPECMODEL="SpecModel";
	public static final String KEY_BRAND="Brand";
	public static final String KEY_PURCHASELOCATION="PurchaseLocation";
	//Create table Equipment
	private static final String SQL_EQUIPMENT="CREATE TABLE Equipment ("+KEY_EQUIPMENTID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			KEY_ACTIONID+" INTEGER  NOT NULL, "+
			KEY_NAME+" NVARCHAR(20)  NOT NULL, "+
			KEY_SPECMODEL+" NVARCHAR(50)  NULL, "+
			KEY_BRAND+" NVARCHAR(20)  NULL, "+
			KEY_PRICE+" NUMERIC(10,2)  NULL, "+
			KEY_QUANTITY+" INTEGER  NULL, "+
			KEY_AMOUNT+" NUMERIC(10,2)  NULL, "+
			KEY_PURCHASELOCATION+" TEXT  NULL, "+
			KEY_IMAGE+" TEXT  NULL)";
	/**
	 * Insurance requires Tel, unlike Hotel where Tel is optional. EndTime is the only nullable
	 * date here.
	 */
	public static final String TABLE_INSURANCE="Insurance";
	public static final String KEY_INSURANCEID="InsuranceId";
	public static final String KEY_POLICYNUMBER="PolicyNumber";
	public static final String KEY_APPLICANT="Applicant";
	public static final String KEY_INSURANT="Insurant";
	public static final String KEY_STARTTIME="StartTime";
	public static final String KEY_ENDTIME="EndTime";
	public static final String KEY_PREMIUM="Premium";
	public static final String KEY_COMPANY="Company";
	//Create table Insurance
	private static final String SQL_INSURANCE="CREATE TABLE Insurance ("+KEY_INSURANCEID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			KEY_ACTIONID+" INTEGER  NOT NULL, "+
			KEY_NAME+" TEXT  NOT NULL, "+
			KEY_POLICYNUMBER+" TEXT  NOT NULL, "+
			KEY_APPLICANT+" NVARCHAR(20)  NOT NULL, "+
			KEY_INSURANT+" TEXT  NOT NULL, "+
			KEY_STARTTIME+" NVARCHAR(10)  NOT NULL, "+
			KEY_ENDTIME+" NVARCHAR(10)  NULL, "+
			KEY_PREMIUM+" NUMERIC(10,2)  NOT NULL, "+
			KEY_COMPANY+" NVARCHAR(20)  NOT NULL, "+
			KEY_TEL+" NVARCHAR(20)  NOT NULL)";
	/**
	 * Note has only a parent ActionId and free text.
	 */
	public static final String TABLE_NOTE="Note";
	public static final String KEY_NOTEID="NoteId";
	//Create table Note
	private static final String SQL_NOTE="CREATE TABLE Note ("+KEY_NOTEID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			KEY_ACTIONID+" INTEGER  NOT NULL, "+
			KEY_DESCRIPTION+" TEXT  NULL)";

	
	/**
	 * The helper opens the file lazily on the first getReadableDatabase or getWritableDatabase
	 * call, which is when onCreate or onUpgrade runs.
	 */
	public SQLAgent(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * This runs only for a new file, inside the helper's transaction, so an exception leaves no
	 * half-built schema behind. Because no constraints tie the tables together, the order of the
	 * statements does not matter.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//create action table
		db.execSQL(SQL_ACTION);
		//create member table
		db.execSQL(SQL_MEMBER);
		//create trip table
		db.execSQL(SQL_TRIP);
		//create equipment table
		db.execSQL(SQL_EQUIPMENT);
		//create insurance table
		db.execSQL(SQL_INSURANCE);
		//create note table
		db.execSQL(SQL_NOTE);
		//create route table
		db.execSQL(SQL_ROUTE);
		//create hotel table
		db.execSQL(SQL_HOTEL);
		//create finefood table
		db.execSQL(SQL_FINEFOOD);
		//create scenicspot table
		db.execSQL(SQL_SCENICSPOT);
		//create specialtyproduct table
		db.execSQL(SQL_SPECIALTYPRODUCT);
		//create spending table
		db.execSQL(SQL_SPENDING);
	}

	/**
	 * The blocks are cumulative and run in ascending order. A file at version 7 runs both the
	 * Equipment rebuild and the Trip rebuild; a file at version 8 runs only the Trip rebuild. The
	 * checks use oldVersion only, so newVersion does not change which steps run.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rebuilding the table is the usual SQLite way to change column definitions, since ALTER
		// TABLE here only renames or adds.
		if (oldVersion < 8) {
			// 创建一个备份表（临时表）
			String CREATE_TEMP_EQUIPMENT = "CREATE TABLE Temp_Equipment (" +
					"EquipmentId INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, " +
					"ActionId INTEGER  NOT NULL, " +
					"Name NVARCHAR(20)  NOT NULL, " +
					"SpecModel NVARCHAR(50)  NULL, " +
					"Brand NVARCHAR(20)  NULL, " +
					"Price NUMERIC(10,2)  NULL, " +
					"Quantity INTEGER  NULL, " +
					"Amount NUMERIC(10,2)  NULL, " +
					"PurchaseLocation TEXT  NULL, " +
					"Image TEXT  NULL" +
					")";
			// Its column list matches SQL_EQUIPMENT, so after the rename the table looks the same
			// as one made by onCreate.
			db.execSQL(CREATE_TEMP_EQUIPMENT);

			// 将现有数据复制到备份表中
			String INSERT_TEMP_EQUIPMENT = "INSERT INTO Temp_Equipment (EquipmentId, ActionId, Name, SpecModel, Brand, Price, Quantity, Amount, PurchaseLocation, Image) " +
					"SELECT EquipmentId, ActionId, Name, SpecModel, Brand, Price, Quantity, Amount, PurchaseLocation, Image FROM Equipment";
			// The explicit column lists on both sides require the old Equipment table to have all
			// ten columns; otherwise the SELECT raises an error and the upgrade transaction rolls
			// back. EquipmentId is copied as is, so existing ids keep their values.
			db.execSQL(INSERT_TEMP_EQUIPMENT);

			// 删除现有的表
			String DROP_EQUIPMENT = "DROP TABLE Equipment";
			// The drop comes only after the copy, so the rows already exist in Temp_Equipment when
			// the original goes away.
			db.execSQL(DROP_EQUIPMENT);

			// 将备份表重命名为原表名
			String RENAME_TEMP_EQUIPMENT = "ALTER TABLE Temp_Equipment RENAME TO Equipment";
			// Renaming restores the name that SQL_EQUIPMENT and TABLE_EQUIPMENT refer to.
			db.execSQL(RENAME_TEMP_EQUIPMENT);
		}
		// This block moves Trip to the version 9 layout, which includes MicroBlog.
		if (oldVersion < 9) {
			// 创建一个备份表（临时表）
			String CREATE_TEMP_TRIP = "CREATE TABLE Temp_Trip (" +
					"TripId INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, " +
					"ActionId INTEGER  NOT NULL, " +
					"Days INTEGER  NOT NULL, " +
					"Starting TEXT  NOT NULL, " +
					"Destination TEXT  NOT NULL, " +
					"Mileage INTEGER  NOT NULL, " +
					"Hours INTEGER  NOT NULL, " +
					"Diary TEXT  NULL, " +
					"MicroBlog TEXT  NULL" +
					")";
			// This definition must match SQL_TRIP, since it becomes the live Trip table.
			db.execSQL(CREATE_TEMP_TRIP);

			// 将现有数据复制到备份表中，并为 MicroBlog 字段提供默认值
			String INSERT_TEMP_TRIP = "INSERT INTO Temp_Trip (TripId, ActionId, Days, Starting, Destination, Mileage, Hours, Diary, MicroBlog) " +
					"SELECT TripId, ActionId, Days, Starting, Destination, Mileage, Hours, Diary, '' FROM Trip";
			// MicroBlog is filled with a constant instead of being read, so the old Trip table
			// only needs the other eight columns. Existing trips come out with an empty-string
			// MicroBlog rather than NULL.
			db.execSQL(INSERT_TEMP_TRIP);

			// 删除现有的 Trip 表
			String DROP_TRIP = "DROP TABLE Trip";
			// Dropping the old Trip table here frees its name for the rename that follows.
			db.execSQL(DROP_TRIP);

			// 将备份表重命名为 Trip
			String RENAME_TEMP_TRIP = "ALTER TABLE Temp_Trip RENAME TO Trip";
			// After the rename, reads and writes through TABLE_TRIP reach the rebuilt table, with
			// the original TripId values kept.
			db.execSQL(RENAME_TEMP_TRIP);
		}
	}

}
