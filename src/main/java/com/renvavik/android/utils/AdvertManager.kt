/*
 * Keeps the adverts meant for this app and opens one in AdsActivity when the show interval has
 * passed. init must run before setAds or showAd, which dereference the stored activity with !!.
 * setAds fills the list and downloads missing videos, and checkAds chooses an advert for showAd.
 */
package com.renvavik.android.utils

import android.content.Intent
import android.os.Bundle
import com.renvavik.android.activities.AdsActivity
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.models.random

object AdvertManager {
  var activity:MainActivity? = null
  val folder:String = "ads"
  fun init(activity: MainActivity){
      this.activity = activity
  }
  var currentAdIndex:Int=-1;
  var ads = ArrayList<Advert>()
  /**
   * Eight minutes in milliseconds: 1000*60*8 = 480000.
   */
  val ADS_INTERVAL = 1000*60*8; // don't show more then one add in that interval
  var lastAdShowedTime:Long=0;
  var lastAdName:String? = null
  var wasFileOpened = false

  fun setAds(){
    val adverts = Cache.get(activity!!).adverts
    for(advert in adverts){
      if(advert.`for` == Config.app || advert.`for`==null){
        ads.add(advert)
        if(!advert.isReady(activity!!))
            // Starts fetching a missing video into the ads folder under its cache path; the result
            // callback is ignored.
            activity?.assetFileManager?.downloadFileByOkHttp(activity!!,advert.download,advert.cachePath(),folder,"",false,{ _, _ -> })
      }
    }
  }

  fun showAd(advert:Advert){
    // Skipped while the video is missing, so the interval timer is not reset.
    if(!advert.isReady(activity!!))
      return
    lastAdShowedTime = System.currentTimeMillis()
    val intent = Intent(activity,AdsActivity::class.java)
    val bundle = Bundle()
    if(advert.skip!=null)
      bundle.putInt(AdsActivity.DURATION,advert.skip!!)
    if(advert.button!=null)
      bundle.putString(AdsActivity.BUTTON_TEXT,advert.button)
    if(advert.more!=null)
      bundle.putString(AdsActivity.MORE_INFO_URL,advert.more)
    bundle.putString(AdsActivity.VIDEO_URL,advert.getFile(activity!!).toURI().toString())
    intent.putExtras(bundle)
    activity?.startActivity(intent)
    activity?.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
  }
  fun checkAds(adName:String? = null){
    // Subscribed users never see ads.
    if(Prefs(App.applicationContext()).isSubscribed())
      return
    wasFileOpened = false
    if(ads.size==0)
      return;
    if(System.currentTimeMillis()>lastAdShowedTime+ADS_INTERVAL){
      var ad: Advert? = null
      if(adName!=null){
        // The name "none" suppresses the ad entirely.
        if(adName=="none")
          return
        for(advert in ads){
          if(advert.name==adName){
            ad = advert
            break
          }
        }
      }else{
        // The first pick is random; later picks step through the list and wrap to 0.
        if(currentAdIndex==-1){
          if(ads.size==1)
            currentAdIndex = 0
          else
            currentAdIndex = random.nextInt(ads.size)
        }else{
          currentAdIndex++
          if(currentAdIndex>=ads.size){
            currentAdIndex= 0
          }
        }
        ad = ads[currentAdIndex]
      }
      if(ad!=null)
        showAd(ad)
    }
  }

}
