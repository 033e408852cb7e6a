package com.dorvotor.android.traveller.services;

import android.content.Context;

import com.dorvotor.android.traveller.dao.TripDAO;
import com.dorvotor.android.traveller.models.FineFood;
import com.dorvotor.android.traveller.models.Hotel;
import com.dorvotor.android.traveller.models.Route;
import com.dorvotor.android.traveller.models.ScenicSpot;
import com.dorvotor.android.traveller.models.SpecialtyProduct;
import com.dorvotor.android.traveller.models.Spending;
import com.dorvotor.android.traveller.models.Trip;

import java.io.File;
import java.util.List;

/**
 * 处理行程相关信息
 *
 */
public class TripService {

	/**
	 * Most methods forward to TripDAO. The delete methods for records that carry images also
	 * remove those image files afterwards.
	 */
	private TripDAO dao=null;
	
	public TripService(Context con){
		dao=new TripDAO(con);
	}
	
	/**
	 * 得到一个行动的所有行程
	 * @param actionId
	 * @return
	 */
	public List<Trip> getActionTrips(int actionId){
		return dao.getActionTrips(actionId);
	}
	
	/**
	 * 获得一个行程
	 * @param tripId
	 * @return
	 */
	public Trip getTrip(int tripId){
		return dao.getTrip(tripId);
	}
	
	/**
	 * 插入一个行程
	 * @param trip
	 * @param routes
	 * @return
	 */
	public Boolean insertTrip(Trip trip,List<Route> routes){
		// The trip and its route list go to the DAO in a single call. How they are stored together
		// is decided there.
		return dao.insertTrip(trip, routes);
	}
	/**
	 * 更新一个行程
	 * @param trip
	 * @param routes
	 * @return
	 */
	public Boolean updateTrip(Trip trip,List<Route> routes){
		return dao.updateTrip(trip, routes);
	}
	
	/**
	 * 上移一个行程
	 * @param tripId
	 */
	public Boolean moveUpTrip(int tripId){
		return dao.moveUpTrip(tripId);
	}
	
	/**
	 * 下移一个行程
	 * @param tripId
	 */
	public Boolean moveDownTrip(int tripId){
		return dao.moveDownTrip(tripId);
	}
	
	/**
	 * 删除一个行程
	 * @param id
	 * @return
	 */
	public Boolean deleteTrip(int id){
		// Image paths are collected before deleting, since they cannot be looked up once the trip
		// rows are gone. A null list aborts with false and deletes nothing. An empty list still
		// deletes.
		List<String> images=dao.getTripAllImages(id);
		if(images==null){
			return false;
		}
		// Files are removed only after the DAO delete succeeds, so a failed delete leaves every
		// image in place.
		if(dao.deleteTrip(id)){
			for(String image:images){
				// Each file has its own try, so one failing path does not stop the rest.
				// File.delete's result is ignored.
				try{
					File file=new File(image);
					if(file.exists()){
						file.delete();
					}
				}catch(Exception ex){
					;
				}
			}
			
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * 得到一个行动的所有路线
	 * @param actionId
	 * @return
	 */
	public List<Route> getActionRoutes(int actionId){
		return dao.getActionRoutes(actionId);
	}
	
	/**
	 * 得到一个行程的所有路线
	 * @param tripId
	 * @return
	 */
	public List<Route> getTripRoutes(int tripId){
		return dao.getTripRoutes(tripId);
	}

	
	/**
	 * 获得一个行程的所有名胜风景
	 * @param tripId
	 * @return
	 */
	public List<ScenicSpot> getTripScenicSpots(int tripId){
		return dao.getTripScenicSpots(tripId);
	}
	
	/**
	 * 得到一个行程的所有特色美食
	 * @param tripId
	 * @return
	 */
	public List<FineFood> getTripFineFoods(int tripId){
		return dao.getTripFineFoods(tripId);
	}
	
	/**
	 * 得到一个行程的所有特色特产
	 * @param tripId
	 * @return
	 */
	public List<SpecialtyProduct> getTripSpecialtyProducts(int tripId){
		return dao.getTripSpecialtyProducts(tripId);	
	}
	
	/**
	 * 得到一个行程的所有住宿
	 * @param tripId
	 * @return
	 */
	public List<Hotel> getTripHotels(int tripId){
		return dao.getTripHotels(tripId);
	}
	
	/**
	 * 得到一个行程的所有花销
	 * @param tripId
	 * @return
	 */
	public List<Spending> getTripSpendings(int tripId){
		return dao.getTripSpendings(tripId);
	}
	
	/**
	 * 得到一个行动的所有花销
	 * @param actionId
	 * @return
	 */
	public List<Spending> getActionSpendings(int actionId){
		return dao.getActionSpendings(actionId);
	}


	
	/**
	 * 删除一个名胜风景
	 * @param spotId
	 * @return
	 */
	public Boolean deleteScenicSpot(int spotId){
		ScenicSpot spot=dao.getScenicSpot(spotId);
		if(spot==null){
			return false;
		}
		if(!dao.deleteScenicSpot(spotId)){
			return false;
		}
		// Unlike member and equipment deletion, getImage() is not checked here. A null path makes
		// new File throw, this catch swallows it, and true is still returned.
		try{
			File file=new File(spot.getImage());
			if(file.exists()){
				file.delete();
			}
		}catch(Exception ex){
			;
		}
		return true;
	}
	
	/**
	 * 获得一个名胜风景
	 * @param spotId
	 */
	public ScenicSpot getScenicSpot(int spotId){
		return dao.getScenicSpot(spotId);
	}
	
	/**
	 * 插入一个名胜风景
	 * @param spot
	 */
	public Boolean insertScenicSpot(ScenicSpot spot){
		return dao.insertScenicSpot(spot);
	}
	
	/**
	 * 更新一个名胜风景
	 * @param spot
	 */
	public Boolean updateScenicSpot(ScenicSpot spot){
		return dao.updateScenicSpot(spot);
	}
	
	/**
	 * 删除一个特色美食
	 * @param foodId
	 * @return
	 */
	public Boolean deleteFineFood(int foodId){
		FineFood food=dao.getFineFood(foodId);
		if(food==null){
			return false;
		}
		if(!dao.deleteFineFood(foodId)){
			return false;
		}
		// As in deleteScenicSpot, a null image path is swallowed by the catch and true is still
		// returned.
		try{
			File file=new File(food.getImage());
			if(file.exists()){
				file.delete();
			}
		}catch(Exception ex){
			;
		}
		return true;
	}
	
	/**
	 * 获得一个美食
	 * @param foodId
	 */
	public FineFood getFineFood(int foodId){
		return dao.getFineFood(foodId);
	}
	
	/**
	 * 插入一个美食
	 * @param food
	 */
	public Boolean insertFineFood(FineFood food){
		return dao.insertFineFood(food);
	}
	
	/**
	 * 更新一个美食
	 * @param food
	 */
	public Boolean updateFineFood(FineFood food){
		return dao.updateFineFood(food);
	}
	
	/**
	 * 删除一个特产
	 * @param productId
	 * @return
	 */
	public Boolean deleteSpecialtyProduct(int productId){
		SpecialtyProduct product=dao.getSpecialtyProduct(productId);
		if(product==null){
			return false;
		}
		if(!dao.deleteSpecialtyProduct(productId)){
			return false;
		}
		// As in deleteScenicSpot, a null image path is swallowed by the catch and true is still
		// returned.
		try{
			File file=new File(product.getImage());
			if(file.exists()){
				file.delete();
			}
		}catch(Exception ex){
			;
		}
		return true;
	}
	
	/**
	 * 获得一个特产
	 * @param productId
	 */
	public SpecialtyProduct getSpecialtyProduct(int productId){
		return dao.getSpecialtyProduct(productId);
	}
	
	/**
	 * 插入一个特产
	 * @param product
	 */
	public Boolean insertSpecialtyProduct(SpecialtyProduct product){
		return dao.insertSpecialtyProduct(product);
	}
	
	/**
	 * 更新一个特产
	 * @param product
	 */
	public Boolean updateSpecialtyProduct(SpecialtyProduct product){
		return dao.updateSpecialtyProduct(product);
	}
	
	/**
	 * 删除一个住宿
	 * @param hotelId
	 * @return
	 */
	public Boolean deleteHotel(int hotelId){
		Hotel hotel=dao.getHotel(hotelId);
		if(hotel==null){
			return false;
		}
		if(!dao.deleteHotel(hotelId)){
			return false;
		}
		// As in deleteScenicSpot, a null image path is swallowed by the catch and true is still
		// returned.
		try{
			File file=new File(hotel.getImage());
			if(file.exists()){
				file.delete();
			}
		}catch(Exception ex){
			;
		}
		
		return true;
	}
	
	/**
	 * 获得一个住宿
	 * @param hotelId
	 */
	public Hotel getHotel(int hotelId){
		return dao.getHotel(hotelId);
	}
	
	/**
	 * 插入一个住宿
	 * @param hotel
	 */
	public Boolean insertHotel(Hotel hotel){
		return dao.insertHotel(hotel);
	}
	
	/**
	 * 更新一个住宿
	 * @param hotel
	 */
	public Boolean updateHotel(Hotel hotel){
		return dao.updateHotel(hotel);
	}
	
	/**
	 * 删除一个花销
	 * @param spendingId
	 * @return
	 */
	public Boolean deleteSpending(int spendingId){
		// Spendings carry no image, so no file cleanup follows.
		return dao.deleteSpending(spendingId);
	}
	
	/**
	 * 得到一个花销
	 * @param spendingId
	 */
	public Spending getSpending(int spendingId){
		return dao.getSpending(spendingId);
	}
	/**
	 * 插入一个花销
	 * @param spending
	 */
	public Boolean  insertSpending(Spending spending){
		return dao.insertSpending(spending);
	}
	/**
	 * 更新一个花销
	 * @param spending
	 */
	public Boolean updateSpending(Spending spending){
		return dao.updateSpending(spending);
	}
	
	/**
	 * 更新日志
	 * @param tripId
	 * @param diary
	 * @return
	 */
	public Boolean updateDiary(int tripId,String diary){
		return dao.updateDiary(tripId, diary);
	}
	
	/**
	 * 更新微日志
	 * @param tripId
	 * @param microBlog
	 * @return
	 */
	public Boolean updateMicroBlog(int tripId,String microBlog){
		return dao.updateMicroBlog(tripId, microBlog);
	}
}
