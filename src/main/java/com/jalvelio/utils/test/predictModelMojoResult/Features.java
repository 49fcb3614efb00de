package com.jalvelio.utils.test.predictModelMojoResult;

/**
 * Mutable holder for one record of model input features: numeric features are float, the date,
 * status, segment and code features are String. It performs no validation, conversion or copying;
 * each setter stores its argument unchanged and each getter returns it.
 */
public class Features

{
	private float unique_data_alloc_days; 
	 private float pc086;
	 private float ib_pct;
	 private float avg_outgng_calls_pw;
	 private float data_bundle_cnt_1024_2048mb;
	 private float jfu_data_bndl_count;
	 private float subs_id;
	 private float daily_voice_usage_avg;
	 /**
	  * Date-like values such as this one are kept as plain Strings; no format is checked here, so
	  * any parsing happens where they are read.
	  */
	 private String last_data_pch_dt;
	 private float pc080;
	 private float paid_voice_bndl_alloc;
	 private float unique_integrated_bundles;
	 private float mdn_voice_pchs_per_day;
	 private String last_active_dt;
	 private float offnet_num_incm_msg_l4w;
	 private float voice_spnd_pct;
	 private float data_usage_l30d;
	 private float int_ib_mb;
	 private float rt_rch_rev;
	 private float voice_bundle_cnt_120plus_min;
	 private float data_ib_rev;
	 private float num_active_days;
	 private float pc094;
	 private float pc097;
	 private float rt_rch_cnt;
	 private float num_sms_l30d;
	 private float msisdn_range;
	 private float rt_rch_days;
	 private float num_otgng_calls_l4w;
	 private float rchgs_cnt_l30;
	 private float pc091;
	 private float bndl_wa_val_l30;
	 private float pc092;
	 private float days_snc_lst_data_pch;
	 private float build_date;
	 private float aa_rch_rev;
	 private float data_bundle_cnt_250_500mb;
	 private float all_revenue_inc_vat;
	 private float avg_recharge_spnd;
	 private float avg_voice_bndl_spnd;
	 private float int_voice_alloc_mins;
	 private float fi_rch_pct;
	 private String jfy_eng_ind;
	 private float fi_rch_cnt;
	 private String last_int_pch_dt;
	 private float voice_bundle_cnt_30_45min;
	 private String active_day_segment;
	 private float bndl_tckt_cnt_l30;
	 private float oth_rch_cnt;
	 private float mdn_days_btw_dt_pch;
	 private float price_adjustment_factor;
	 private float jfu_bndl_count;
	 private float data_bundle_cnt_2048_5120mb;
	 private float sms_ib_rev;
	 private float voice_bundl_alloc_cnt;
	 private float unique_sms_pch_days;
	 private float voice_active_days;
	 private float unique_integrated_pch_days;
	 private float stretch_factor;
	 private float msisdn;
	 private float bndl_phr_val_l30;
	 private float mdn_data_pchs_per_day;
	 private float pc072;
	 private float data_bundle_cnt_5120mb_plus;
	 private float offnet_num_incm_calls_l4w;
	 private float unique_voice_alloc_days;
	 private float unique_voice_pch_days;
	 private String last_sms_pch_dt;
	 private float data_bundle_cnt_50_250mb;
	 private float days_snc_lst_voice_pch;
	 private float bndl_phr_cnt_l30;
	 private String data_usg_status;
	 private String customer_segment;
	 private float mdn_int_pchs_per_day;
	 private float voice_bundle_cnt_45_60min;
	 private float aa_rch_days;
	 private float oob_voice_rev;
	 private float aa_rch_pct;
	 private float fi_bndl_pct;
	 private float unique_sms_bundles;
	 private float voice_bundle_cnt_20_30min;
	 private float offnet_num_otgng_msg_l4w;
	 private float rchgs_val_l30;
	 private float fi_rch_rev;
	 private float sms_alloc;
	 private float pc160;
	 private float pc161;
	 private float jfu_all_bndl_rev;
	 private float pc162;
	 private float voice_alloc_mins;
	 private float voice_burn_rate;
	 private float fi_data_ib_rev;
	 private float pc163;
	 private float mdn_days_btw_int_pch;
	 private float pc164;
	 private float sms_bundl_alloc_cnt;
	 private float data_advance_active_days;
	 private float num_incm_calls_l4w;
	 private float pc045;
	 private float pc046;
	 private float voice_bundle_cnt_10_20min;
	 private String voice_rev_status;
	 private String voice_usg_status;
	 private float days_snc_lst_int_pch;
	 private float unique_voice_bundles;
	 private float data_burn_rate;
	 private float fi_voice_ib_rev;
	 private float voice_ib_rev;
	 private float data_bundl_alloc_cnt;
	 private float ib_mb;
	 private float int_data_bundl_alloc_cnt;
	 private float url_usage_pct;
	 private float avg_fi_spnd;
	 private float ib_min;
	 private float int_voice_bundl_alloc_cnt;
	 private float mdn_days_btw_voice_pch;
	 private String pmt_meth_cd;
	 private float unique_data_bundles;
	 private float pcnt_offnet_out_calls_l4w;
	 private float bndl_tckt_val_l30;
	 private float avg_int_bndl_spnd;
	 private float jfu_voice_bndl_rev;
	 private float pc055;
	 private float data_active_days;
	 private float days_snc_lst_sms_pch;
	 private float voice_bundle_cnt_60_120min;
	 private float data_bundle_cnt_0_50mb;
	 private float vodabuck_burn_factor;
	 private float avg_oth_spnd;
	 private float data_alloc_mb;
	 private float oth_rch_rev;
	 private float daily_data_usage_avg;
	 private float pcnt_inc_calls_l4w;
	 private String last_voice_pch_dt;
	 private float pc048;
	 private float data_bundle_cnt_500_1024mb;
	 private float offnet_num_otgng_calls_l4w;
	 private String voice_behav_seg;
	 private float avg_rt_spnd;
	 private float num_incm_msg_l4w;
	 private float int_ib_min;
	 private float integrated_ib_rev;
	 private String payment_method_code;
	 private float pc022;
	 private float unique_data_pch_days;
	 private float oob_mb;
	 private float pc023;
	 private float l30_activity_flag;
	 private float pc024;
	 private float oth_rch_days;
	 private float total_rev_l30d;
	 private String data_behav_seg;
	 private String data_rev_status;
	 private String tenure_group;
	 private float aa_rch_cnt;
	 private float jfu_ratio;
	 private float avg_incm_calls_pw;
	 private float minutes_l30d;
	 private float int_spnd_pct;
	 private float oob_min;
	 private float tot_calls;
	 private float data_adv_rev;
	 private float conn_day;
	 private float jfu_data_bndl_rev;
	 private float days_snc_lst_actvy;
	 private float pc031;
	 private float voice_bundle_cnt_0_10min;
	 private float pc032;
	 private float pc033;
	 private float vodabuck_conversion_rate;
	 private float pc035;
	 private float avg_aa_spnd;
	 private float avg_data_bndl_spnd;
	 private float data_advance_bndl_cnt;
	 private float num_otgng_msg_l4w;
	 private float fi_rch_days;
	 private float int_data_alloc_mb;
	 private float integrated_bundl_alloc_cnt;
	 private String last_rch_dt;
	 private float bndl_wa_cnt_l30;
	 private float oob_data_rev;
	 private float data_spnd_pct;
	 private float jfu_voice_bndl_cnt;
	 private float pc026;
	 private float pc027;
	 private float paid_data_bndl_alloc_cnt;
	 private float pc028;
	 private float tenure_mths_cnt;
	
	/**
	 * The no-argument constructor leaves every float field at 0.0f and every String field at null
	 * until its setter is called, so an unset numeric feature cannot be told apart from one set to
	 * zero.
	 */
	public Features(){}

	/**
	 * @return the unique_data_alloc_days
	 */
	public float getUnique_data_alloc_days() {
		return unique_data_alloc_days;
	}

	/**
	 * @return the pc086
	 */
	public float getPc086() {
		return pc086;
	}

	/**
	 * @return the ib_pct
	 */
	public float getIb_pct() {
		return ib_pct;
	}

	/**
	 * @return the avg_outgng_calls_pw
	 */
	public float getAvg_outgng_calls_pw() {
		return avg_outgng_calls_pw;
	}

	/**
	 * @return the data_bundle_cnt_1024_2048mb
	 */
	public float getData_bundle_cnt_1024_2048mb() {
		return data_bundle_cnt_1024_2048mb;
	}

	/**
	 * @return the jfu_data_bndl_count
	 */
	public float getJfu_data_bndl_count() {
		return jfu_data_bndl_count;
	}

	/**
	 * @return the subs_id
	 */
	public float getSubs_id() {
		return subs_id;
	}

	/**
	 * @return the daily_voice_usage_avg
	 */
	public float getDaily_voice_usage_avg() {
		return daily_voice_usage_avg;
	}

	/**
	 * @return the last_data_pch_dt
	 */
	public String getLast_data_pch_dt() {
		return last_data_pch_dt;
	}

	/**
	 * @return the pc080
	 */
	public float getPc080() {
		return pc080;
	}

	/**
	 * @return the paid_voice_bndl_alloc
	 */
	public float getPaid_voice_bndl_alloc() {
		return paid_voice_bndl_alloc;
	}

	/**
	 * @return the unique_integrated_bundles
	 */
	public float getUnique_integrated_bundles() {
		return unique_integrated_bundles;
	}

	/**
	 * @return the mdn_voice_pchs_per_day
	 */
	public float getMdn_voice_pchs_per_day() {
		return mdn_voice_pchs_per_day;
	}

	/**
	 * @return the last_active_dt
	 */
	public String getLast_active_dt() {
		return last_active_dt;
	}

	/**
	 * @return the offnet_num_incm_msg_l4w
	 */
	public float getOffnet_num_incm_msg_l4w() {
		return offnet_num_incm_msg_l4w;
	}

	/**
	 * @return the voice_spnd_pct
	 */
	public float getVoice_spnd_pct() {
		return voice_spnd_pct;
	}

	/**
	 * @return the data_usage_l30d
	 */
	public float getData_usage_l30d() {
		return data_usage_l30d;
	}

	/**
	 * @return the int_ib_mb
	 */
	public float getInt_ib_mb() {
		return int_ib_mb;
	}

	/**
	 * @return the rt_rch_rev
	 */
	public float getRt_rch_rev() {
		return rt_rch_rev;
	}

	/**
	 * @return the voice_bundle_cnt_120plus_min
	 */
	public float getVoice_bundle_cnt_120plus_min() {
		return voice_bundle_cnt_120plus_min;
	}

	/**
	 * @return the data_ib_rev
	 */
	public float getData_ib_rev() {
		return data_ib_rev;
	}

	/**
	 * @return the num_active_days
	 */
	public float getNum_active_days() {
		return num_active_days;
	}

	/**
	 * @return the pc094
	 */
	public float getPc094() {
		return pc094;
	}

	/**
	 * @return the pc097
	 */
	public float getPc097() {
		return pc097;
	}

	/**
	 * @return the rt_rch_cnt
	 */
	public float getRt_rch_cnt() {
		return rt_rch_cnt;
	}

	/**
	 * @return the num_sms_l30d
	 */
	public float getNum_sms_l30d() {
		return num_sms_l30d;
	}

	/**
	 * @return the msisdn_range
	 */
	public float getMsisdn_range() {
		return msisdn_range;
	}

	/**
	 * @return the rt_rch_days
	 */
	public float getRt_rch_days() {
		return rt_rch_days;
	}

	/**
	 * @return the num_otgng_calls_l4w
	 */
	public float getNum_otgng_calls_l4w() {
		return num_otgng_calls_l4w;
	}

	/**
	 * @return the rchgs_cnt_l30
	 */
	public float getRchgs_cnt_l30() {
		return rchgs_cnt_l30;
	}

	/**
	 * @return the pc091
	 */
	public float getPc091() {
		return pc091;
	}

	/**
	 * @return the bndl_wa_val_l30
	 */
	public float getBndl_wa_val_l30() {
		return bndl_wa_val_l30;
	}

	/**
	 * @return the pc092
	 */
	public float getPc092() {
		return pc092;
	}

	/**
	 * @return the days_snc_lst_data_pch
	 */
	public float getDays_snc_lst_data_pch() {
		return days_snc_lst_data_pch;
	}

	/**
	 * @return the build_date
	 */
	public float getBuild_date() {
		return build_date;
	}

	/**
	 * @return the aa_rch_rev
	 */
	public float getAa_rch_rev() {
		return aa_rch_rev;
	}

	/**
	 * @return the data_bundle_cnt_250_500mb
	 */
	public float getData_bundle_cnt_250_500mb() {
		return data_bundle_cnt_250_500mb;
	}

	/**
	 * @return the all_revenue_inc_vat
	 */
	public float getAll_revenue_inc_vat() {
		return all_revenue_inc_vat;
	}

	/**
	 * @return the avg_recharge_spnd
	 */
	public float getAvg_recharge_spnd() {
		return avg_recharge_spnd;
	}

	/**
	 * @return the avg_voice_bndl_spnd
	 */
	public float getAvg_voice_bndl_spnd() {
		return avg_voice_bndl_spnd;
	}

	/**
	 * @return the int_voice_alloc_mins
	 */
	public float getInt_voice_alloc_mins() {
		return int_voice_alloc_mins;
	}

	/**
	 * @return the fi_rch_pct
	 */
	public float getFi_rch_pct() {
		return fi_rch_pct;
	}

	/**
	 * @return the jfy_eng_ind
	 */
	public String getJfy_eng_ind() {
		return jfy_eng_ind;
	}

	/**
	 * @return the fi_rch_cnt
	 */
	public float getFi_rch_cnt() {
		return fi_rch_cnt;
	}

	/**
	 * @return the last_int_pch_dt
	 */
	public String getLast_int_pch_dt() {
		return last_int_pch_dt;
	}

	/**
	 * @return the voice_bundle_cnt_30_45min
	 */
	public float getVoice_bundle_cnt_30_45min() {
		return voice_bundle_cnt_30_45min;
	}

	/**
	 * @return the active_day_segment
	 */
	public String getActive_day_segment() {
		return active_day_segment;
	}

	/**
	 * @return the bndl_tckt_cnt_l30
	 */
	public float getBndl_tckt_cnt_l30() {
		return bndl_tckt_cnt_l30;
	}

	/**
	 * @return the oth_rch_cnt
	 */
	public float getOth_rch_cnt() {
		return oth_rch_cnt;
	}

	/**
	 * @return the mdn_days_btw_dt_pch
	 */
	public float getMdn_days_btw_dt_pch() {
		return mdn_days_btw_dt_pch;
	}

	/**
	 * @return the price_adjustment_factor
	 */
	public float getPrice_adjustment_factor() {
		return price_adjustment_factor;
	}

	/**
	 * @return the jfu_bndl_count
	 */
	public float getJfu_bndl_count() {
		return jfu_bndl_count;
	}

	/**
	 * @return the data_bundle_cnt_2048_5120mb
	 */
	public float getData_bundle_cnt_2048_5120mb() {
		return data_bundle_cnt_2048_5120mb;
	}

	/**
	 * @return the sms_ib_rev
	 */
	public float getSms_ib_rev() {
		return sms_ib_rev;
	}

	/**
	 * @return the voice_bundl_alloc_cnt
	 */
	public float getVoice_bundl_alloc_cnt() {
		return voice_bundl_alloc_cnt;
	}

	/**
	 * @return the unique_sms_pch_days
	 */
	public float getUnique_sms_pch_days() {
		return unique_sms_pch_days;
	}

	/**
	 * @return the voice_active_days
	 */
	public float getVoice_active_days() {
		return voice_active_days;
	}

	/**
	 * @return the unique_integrated_pch_days
	 */
	public float getUnique_integrated_pch_days() {
		return unique_integrated_pch_days;
	}

	/**
	 * @return the stretch_factor
	 */
	public float getStretch_factor() {
		return stretch_factor;
	}

	/**
	 * @return the msisdn
	 */
	public float getMsisdn() {
		return msisdn;
	}

	/**
	 * @return the bndl_phr_val_l30
	 */
	public float getBndl_phr_val_l30() {
		return bndl_phr_val_l30;
	}

	/**
	 * @return the mdn_data_pchs_per_day
	 */
	public float getMdn_data_pchs_per_day() {
		return mdn_data_pchs_per_day;
	}

	/**
	 * @return the pc072
	 */
	public float getPc072() {
		return pc072;
	}

	/**
	 * @return the data_bundle_cnt_5120mb_plus
	 */
	public float getData_bundle_cnt_5120mb_plus() {
		return data_bundle_cnt_5120mb_plus;
	}

	/**
	 * @return the offnet_num_incm_calls_l4w
	 */
	public float getOffnet_num_incm_calls_l4w() {
		return offnet_num_incm_calls_l4w;
	}

	/**
	 * @return the unique_voice_alloc_days
	 */
	public float getUnique_voice_alloc_days() {
		return unique_voice_alloc_days;
	}

	/**
	 * @return the unique_voice_pch_days
	 */
	public float getUnique_voice_pch_days() {
		return unique_voice_pch_days;
	}

	/**
	 * @return the last_sms_pch_dt
	 */
	public String getLast_sms_pch_dt() {
		return last_sms_pch_dt;
	}

	/**
	 * @return the data_bundle_cnt_50_250mb
	 */
	public float getData_bundle_cnt_50_250mb() {
		return data_bundle_cnt_50_250mb;
	}

	/**
	 * @return the days_snc_lst_voice_pch
	 */
	public float getDays_snc_lst_voice_pch() {
		return days_snc_lst_voice_pch;
	}

	/**
	 * @return the bndl_phr_cnt_l30
	 */
	public float getBndl_phr_cnt_l30() {
		return bndl_phr_cnt_l30;
	}

	/**
	 * @return the data_usg_status
	 */
	public String getData_usg_status() {
		return data_usg_status;
	}

	/**
	 * @return the customer_segment
	 */
	public String getCustomer_segment() {
		return customer_segment;
	}

	/**
	 * @return the mdn_int_pchs_per_day
	 */
	public float getMdn_int_pchs_per_day() {
		return mdn_int_pchs_per_day;
	}

	/**
	 * @return the voice_bundle_cnt_45_60min
	 */
	public float getVoice_bundle_cnt_45_60min() {
		return voice_bundle_cnt_45_60min;
	}

	/**
	 * @return the aa_rch_days
	 */
	public float getAa_rch_days() {
		return aa_rch_days;
	}

	/**
	 * @return the oob_voice_rev
	 */
	public float getOob_voice_rev() {
		return oob_voice_rev;
	}

	/**
	 * @return the aa_rch_pct
	 */
	public float getAa_rch_pct() {
		return aa_rch_pct;
	}

	/**
	 * @return the fi_bndl_pct
	 */
	public float getFi_bndl_pct() {
		return fi_bndl_pct;
	}

	/**
	 * @return the unique_sms_bundles
	 */
	public float getUnique_sms_bundles() {
		return unique_sms_bundles;
	}

	/**
	 * @return the voice_bundle_cnt_20_30min
	 */
	public float getVoice_bundle_cnt_20_30min() {
		return voice_bundle_cnt_20_30min;
	}

	/**
	 * @return the offnet_num_otgng_msg_l4w
	 */
	public float getOffnet_num_otgng_msg_l4w() {
		return offnet_num_otgng_msg_l4w;
	}

	/**
	 * @return the rchgs_val_l30
	 */
	public float getRchgs_val_l30() {
		return rchgs_val_l30;
	}

	/**
	 * @return the fi_rch_rev
	 */
	public float getFi_rch_rev() {
		return fi_rch_rev;
	}

	/**
	 * @return the sms_alloc
	 */
	public float getSms_alloc() {
		return sms_alloc;
	}

	/**
	 * @return the pc160
	 */
	public float getPc160() {
		return pc160;
	}

	/**
	 * @return the pc161
	 */
	public float getPc161() {
		return pc161;
	}

	/**
	 * @return the jfu_all_bndl_rev
	 */
	public float getJfu_all_bndl_rev() {
		return jfu_all_bndl_rev;
	}

	/**
	 * @return the pc162
	 */
	public float getPc162() {
		return pc162;
	}

	/**
	 * @return the voice_alloc_mins
	 */
	public float getVoice_alloc_mins() {
		return voice_alloc_mins;
	}

	/**
	 * @return the voice_burn_rate
	 */
	public float getVoice_burn_rate() {
		return voice_burn_rate;
	}

	/**
	 * @return the fi_data_ib_rev
	 */
	public float getFi_data_ib_rev() {
		return fi_data_ib_rev;
	}

	/**
	 * @return the pc163
	 */
	public float getPc163() {
		return pc163;
	}

	/**
	 * @return the mdn_days_btw_int_pch
	 */
	public float getMdn_days_btw_int_pch() {
		return mdn_days_btw_int_pch;
	}

	/**
	 * @return the pc164
	 */
	public float getPc164() {
		return pc164;
	}

	/**
	 * @return the sms_bundl_alloc_cnt
	 */
	public float getSms_bundl_alloc_cnt() {
		return sms_bundl_alloc_cnt;
	}

	/**
	 * @return the data_advance_active_days
	 */
	public float getData_advance_active_days() {
		return data_advance_active_days;
	}

	/**
	 * @return the num_incm_calls_l4w
	 */
	public float getNum_incm_calls_l4w() {
		return num_incm_calls_l4w;
	}

	/**
	 * @return the pc045
	 */
	public float getPc045() {
		return pc045;
	}

	/**
	 * @return the pc046
	 */
	public float getPc046() {
		return pc046;
	}

	/**
	 * @return the voice_bundle_cnt_10_20min
	 */
	public float getVoice_bundle_cnt_10_20min() {
		return voice_bundle_cnt_10_20min;
	}

	/**
	 * @return the voice_rev_status
	 */
	public String getVoice_rev_status() {
		return voice_rev_status;
	}

	/**
	 * @return the voice_usg_status
	 */
	public String getVoice_usg_status() {
		return voice_usg_status;
	}

	/**
	 * @return the days_snc_lst_int_pch
	 */
	public float getDays_snc_lst_int_pch() {
		return days_snc_lst_int_pch;
	}

	/**
	 * @return the unique_voice_bundles
	 */
	public float getUnique_voice_bundles() {
		return unique_voice_bundles;
	}

	/**
	 * @return the data_burn_rate
	 */
	public float getData_burn_rate() {
		return data_burn_rate;
	}

	/**
	 * @return the fi_voice_ib_rev
	 */
	public float getFi_voice_ib_rev() {
		return fi_voice_ib_rev;
	}

	/**
	 * @return the voice_ib_rev
	 */
	public float getVoice_ib_rev() {
		return voice_ib_rev;
	}

	/**
	 * @return the data_bundl_alloc_cnt
	 */
	public float getData_bundl_alloc_cnt() {
		return data_bundl_alloc_cnt;
	}

	/**
	 * @return the ib_mb
	 */
	public float getIb_mb() {
		return ib_mb;
	}

	/**
	 * @return the int_data_bundl_alloc_cnt
	 */
	public float getInt_data_bundl_alloc_cnt() {
		return int_data_bundl_alloc_cnt;
	}

	/**
	 * @return the url_usage_pct
	 */
	public float getUrl_usage_pct() {
		return url_usage_pct;
	}

	/**
	 * @return the avg_fi_spnd
	 */
	public float getAvg_fi_spnd() {
		return avg_fi_spnd;
	}

	/**
	 * @return the ib_min
	 */
	public float getIb_min() {
		return ib_min;
	}

	/**
	 * @return the int_voice_bundl_alloc_cnt
	 */
	public float getInt_voice_bundl_alloc_cnt() {
		return int_voice_bundl_alloc_cnt;
	}

	/**
	 * @return the mdn_days_btw_voice_pch
	 */
	public float getMdn_days_btw_voice_pch() {
		return mdn_days_btw_voice_pch;
	}

	/**
	 * @return the pmt_meth_cd
	 */
	public String getPmt_meth_cd() {
		return pmt_meth_cd;
	}

	/**
	 * @return the unique_data_bundles
	 */
	public float getUnique_data_bundles() {
		return unique_data_bundles;
	}

	/**
	 * @return the pcnt_offnet_out_calls_l4w
	 */
	public float getPcnt_offnet_out_calls_l4w() {
		return pcnt_offnet_out_calls_l4w;
	}

	/**
	 * @return the bndl_tckt_val_l30
	 */
	public float getBndl_tckt_val_l30() {
		return bndl_tckt_val_l30;
	}

	/**
	 * @return the avg_int_bndl_spnd
	 */
	public float getAvg_int_bndl_spnd() {
		return avg_int_bndl_spnd;
	}

	/**
	 * @return the jfu_voice_bndl_rev
	 */
	public float getJfu_voice_bndl_rev() {
		return jfu_voice_bndl_rev;
	}

	/**
	 * @return the pc055
	 */
	public float getPc055() {
		return pc055;
	}

	/**
	 * @return the data_active_days
	 */
	public float getData_active_days() {
		return data_active_days;
	}

	/**
	 * @return the days_snc_lst_sms_pch
	 */
	public float getDays_snc_lst_sms_pch() {
		return days_snc_lst_sms_pch;
	}

	/**
	 * @return the voice_bundle_cnt_60_120min
	 */
	public float getVoice_bundle_cnt_60_120min() {
		return voice_bundle_cnt_60_120min;
	}

	/**
	 * @return the data_bundle_cnt_0_50mb
	 */
	public float getData_bundle_cnt_0_50mb() {
		return data_bundle_cnt_0_50mb;
	}

	/**
	 * @return the vodabuck_burn_factor
	 */
	public float getVodabuck_burn_factor() {
		return vodabuck_burn_factor;
	}

	/**
	 * @return the avg_oth_spnd
	 */
	public float getAvg_oth_spnd() {
		return avg_oth_spnd;
	}

	/**
	 * @return the data_alloc_mb
	 */
	public float getData_alloc_mb() {
		return data_alloc_mb;
	}

	/**
	 * @return the oth_rch_rev
	 */
	public float getOth_rch_rev() {
		return oth_rch_rev;
	}

	/**
	 * @return the daily_data_usage_avg
	 */
	public float getDaily_data_usage_avg() {
		return daily_data_usage_avg;
	}

	/**
	 * @return the pcnt_inc_calls_l4w
	 */
	public float getPcnt_inc_calls_l4w() {
		return pcnt_inc_calls_l4w;
	}

	/**
	 * @return the last_voice_pch_dt
	 */
	public String getLast_voice_pch_dt() {
		return last_voice_pch_dt;
	}

	/**
	 * @return the pc048
	 */
	public float getPc048() {
		return pc048;
	}

	/**
	 * @return the data_bundle_cnt_500_1024mb
	 */
	public float getData_bundle_cnt_500_1024mb() {
		return data_bundle_cnt_500_1024mb;
	}

	/**
	 * @return the offnet_num_otgng_calls_l4w
	 */
	public float getOffnet_num_otgng_calls_l4w() {
		return offnet_num_otgng_calls_l4w;
	}

	/**
	 * @return the voice_behav_seg
	 */
	public String getVoice_behav_seg() {
		return voice_behav_seg;
	}

	/**
	 * @return the avg_rt_spnd
	 */
	public float getAvg_rt_spnd() {
		return avg_rt_spnd;
	}

	/**
	 * @return the num_incm_msg_l4w
	 */
	public float getNum_incm_msg_l4w() {
		return num_incm_msg_l4w;
	}

	/**
	 * @return the int_ib_min
	 */
	public float getInt_ib_min() {
		return int_ib_min;
	}

	/**
	 * @return the integrated_ib_rev
	 */
	public float getIntegrated_ib_rev() {
		return integrated_ib_rev;
	}

	/**
	 * @return the payment_method_code
	 */
	public String getPayment_method_code() {
		return payment_method_code;
	}

	/**
	 * @return the pc022
	 */
	public float getPc022() {
		return pc022;
	}

	/**
	 * @return the unique_data_pch_days
	 */
	public float getUnique_data_pch_days() {
		return unique_data_pch_days;
	}

	/**
	 * @return the oob_mb
	 */
	public float getOob_mb() {
		return oob_mb;
	}

	/**
	 * @return the pc023
	 */
	public float getPc023() {
		return pc023;
	}

	/**
	 * @return the l30_activity_flag
	 */
	public float getL30_activity_flag() {
		return l30_activity_flag;
	}

	/**
	 * @return the pc024
	 */
	public float getPc024() {
		return pc024;
	}

	/**
	 * @return the oth_rch_days
	 */
	public float getOth_rch_days() {
		return oth_rch_days;
	}

	/**
	 * @return the total_rev_l30d
	 */
	public float getTotal_rev_l30d() {
		return total_rev_l30d;
	}

	/**
	 * @return the data_behav_seg
	 */
	public String getData_behav_seg() {
		return data_behav_seg;
	}

	/**
	 * @return the data_rev_status
	 */
	public String getData_rev_status() {
		return data_rev_status;
	}

	/**
	 * @return the tenure_group
	 */
	public String getTenure_group() {
		return tenure_group;
	}

	/**
	 * @return the aa_rch_cnt
	 */
	public float getAa_rch_cnt() {
		return aa_rch_cnt;
	}

	/**
	 * @return the jfu_ratio
	 */
	public float getJfu_ratio() {
		return jfu_ratio;
	}

	/**
	 * @return the avg_incm_calls_pw
	 */
	public float getAvg_incm_calls_pw() {
		return avg_incm_calls_pw;
	}

	/**
	 * @return the minutes_l30d
	 */
	public float getMinutes_l30d() {
		return minutes_l30d;
	}

	/**
	 * @return the int_spnd_pct
	 */
	public float getInt_spnd_pct() {
		return int_spnd_pct;
	}

	/**
	 * @return the oob_min
	 */
	public float getOob_min() {
		return oob_min;
	}

	/**
	 * @return the tot_calls
	 */
	public float getTot_calls() {
		return tot_calls;
	}

	/**
	 * @return the data_adv_rev
	 */
	public float getData_adv_rev() {
		return data_adv_rev;
	}

	/**
	 * @return the conn_day
	 */
	public float getConn_day() {
		return conn_day;
	}

	/**
	 * @return the jfu_data_bndl_rev
	 */
	public float getJfu_data_bndl_rev() {
		return jfu_data_bndl_rev;
	}

	/**
	 * @return the days_snc_lst_actvy
	 */
	public float getDays_snc_lst_actvy() {
		return days_snc_lst_actvy;
	}

	/**
	 * @return the pc031
	 */
	public float getPc031() {
		return pc031;
	}

	/**
	 * @return the voice_bundle_cnt_0_10min
	 */
	public float getVoice_bundle_cnt_0_10min() {
		return voice_bundle_cnt_0_10min;
	}

	/**
	 * @return the pc032
	 */
	public float getPc032() {
		return pc032;
	}

	/**
	 * @return the pc033
	 */
	public float getPc033() {
		return pc033;
	}

	/**
	 * @return the vodabuck_conversion_rate
	 */
	public float getVodabuck_conversion_rate() {
		return vodabuck_conversion_rate;
	}

	/**
	 * @return the pc035
	 */
	public float getPc035() {
		return pc035;
	}

	/**
	 * @return the avg_aa_spnd
	 */
	public float getAvg_aa_spnd() {
		return avg_aa_spnd;
	}

	/**
	 * @return the avg_data_bndl_spnd
	 */
	public float getAvg_data_bndl_spnd() {
		return avg_data_bndl_spnd;
	}

	/**
	 * @return the data_advance_bndl_cnt
	 */
	public float getData_advance_bndl_cnt() {
		return data_advance_bndl_cnt;
	}

	/**
	 * @return the num_otgng_msg_l4w
	 */
	public float getNum_otgng_msg_l4w() {
		return num_otgng_msg_l4w;
	}

	/**
	 * @return the fi_rch_days
	 */
	public float getFi_rch_days() {
		return fi_rch_days;
	}

	/**
	 * @return the int_data_alloc_mb
	 */
	public float getInt_data_alloc_mb() {
		return int_data_alloc_mb;
	}

	/**
	 * @return the integrated_bundl_alloc_cnt
	 */
	public float getIntegrated_bundl_alloc_cnt() {
		return integrated_bundl_alloc_cnt;
	}

	/**
	 * @return the last_rch_dt
	 */
	public String getLast_rch_dt() {
		return last_rch_dt;
	}

	/**
	 * @return the bndl_wa_cnt_l30
	 */
	public float getBndl_wa_cnt_l30() {
		return bndl_wa_cnt_l30;
	}

	/**
	 * @return the oob_data_rev
	 */
	public float getOob_data_rev() {
		return oob_data_rev;
	}

	/**
	 * @return the data_spnd_pct
	 */
	public float getData_spnd_pct() {
		return data_spnd_pct;
	}

	/**
	 * @return the jfu_voice_bndl_cnt
	 */
	public float getJfu_voice_bndl_cnt() {
		return jfu_voice_bndl_cnt;
	}

	/**
	 * @return the pc026
	 */
	public float getPc026() {
		return pc026;
	}

	/**
	 * @return the pc027
	 */
	public float getPc027() {
		return pc027;
	}

	/**
	 * @return the paid_data_bndl_alloc_cnt
	 */
	public float getPaid_data_bndl_alloc_cnt() {
		return paid_data_bndl_alloc_cnt;
	}

	/**
	 * @return the pc028
	 */
	public float getPc028() {
		return pc028;
	}

	/**
	 * @return the tenure_mths_cnt
	 */
	public float getTenure_mths_cnt() {
		return tenure_mths_cnt;
	}

	/**
	 * @param unique_data_alloc_days the unique_data_alloc_days to set
	 */
	public void setUnique_data_alloc_days(float unique_data_alloc_days) {
		// Float setters accept any float, including negative values, NaN and infinities; no range
		// is enforced.
		this.unique_data_alloc_days = unique_data_alloc_days;
	}

	/**
	 * @param pc086 the pc086 to set
	 */
	public void setPc086(float pc086) {
		this.pc086 = pc086;
	}

	/**
	 * @param ib_pct the ib_pct to set
	 */
	public void setIb_pct(float ib_pct) {
		this.ib_pct = ib_pct;
	}

	/**
	 * @param avg_outgng_calls_pw the avg_outgng_calls_pw to set
	 */
	public void setAvg_outgng_calls_pw(float avg_outgng_calls_pw) {
		this.avg_outgng_calls_pw = avg_outgng_calls_pw;
	}

	/**
	 * @param data_bundle_cnt_1024_2048mb the data_bundle_cnt_1024_2048mb to set
	 */
	public void setData_bundle_cnt_1024_2048mb(float data_bundle_cnt_1024_2048mb) {
		this.data_bundle_cnt_1024_2048mb = data_bundle_cnt_1024_2048mb;
	}

	/**
	 * @param jfu_data_bndl_count the jfu_data_bndl_count to set
	 */
	public void setJfu_data_bndl_count(float jfu_data_bndl_count) {
		this.jfu_data_bndl_count = jfu_data_bndl_count;
	}

	/**
	 * @param subs_id the subs_id to set
	 */
	public void setSubs_id(float subs_id) {
		this.subs_id = subs_id;
	}

	/**
	 * @param daily_voice_usage_avg the daily_voice_usage_avg to set
	 */
	public void setDaily_voice_usage_avg(float daily_voice_usage_avg) {
		this.daily_voice_usage_avg = daily_voice_usage_avg;
	}

	/**
	 * @param last_data_pch_dt the last_data_pch_dt to set
	 */
	public void setLast_data_pch_dt(String last_data_pch_dt) {
		// A null or empty String is stored as given, with no check.
		this.last_data_pch_dt = last_data_pch_dt;
	}

	/**
	 * @param pc080 the pc080 to set
	 */
	public void setPc080(float pc080) {
		this.pc080 = pc080;
	}

	/**
	 * @param paid_voice_bndl_alloc the paid_voice_bndl_alloc to set
	 */
	public void setPaid_voice_bndl_alloc(float paid_voice_bndl_alloc) {
		this.paid_voice_bndl_alloc = paid_voice_bndl_alloc;
	}

	/**
	 * @param unique_integrated_bundles the unique_integrated_bundles to set
	 */
	public void setUnique_integrated_bundles(float unique_integrated_bundles) {
		this.unique_integrated_bundles = unique_integrated_bundles;
	}

	/**
	 * @param mdn_voice_pchs_per_day the mdn_voice_pchs_per_day to set
	 */
	public void setMdn_voice_pchs_per_day(float mdn_voice_pchs_per_day) {
		this.mdn_voice_pchs_per_day = mdn_voice_pchs_per_day;
	}

	/**
	 * @param last_active_dt the last_active_dt to set
	 */
	public void setLast_active_dt(String last_active_dt) {
		this.last_active_dt = last_active_dt;
	}

	/**
	 * @param offnet_num_incm_msg_l4w the offnet_num_incm_msg_l4w to set
	 */
	public void setOffnet_num_incm_msg_l4w(float offnet_num_incm_msg_l4w) {
		this.offnet_num_incm_msg_l4w = offnet_num_incm_msg_l4w;
	}

	/**
	 * @param voice_spnd_pct the voice_spnd_pct to set
	 */
	public void setVoice_spnd_pct(float voice_spnd_pct) {
		this.voice_spnd_pct = voice_spnd_pct;
	}

	/**
	 * @param data_usage_l30d the data_usage_l30d to set
	 */
	public void setData_usage_l30d(float data_usage_l30d) {
		this.data_usage_l30d = data_usage_l30d;
	}

	/**
	 * @param int_ib_mb the int_ib_mb to set
	 */
	public void setInt_ib_mb(float int_ib_mb) {
		this.int_ib_mb = int_ib_mb;
	}

	/**
	 * @param rt_rch_rev the rt_rch_rev to set
	 */
	public void setRt_rch_rev(float rt_rch_rev) {
		this.rt_rch_rev = rt_rch_rev;
	}

	/**
	 * @param voice_bundle_cnt_120plus_min the voice_bundle_cnt_120plus_min to set
	 */
	public void setVoice_bundle_cnt_120plus_min(float voice_bundle_cnt_120plus_min) {
		this.voice_bundle_cnt_120plus_min = voice_bundle_cnt_120plus_min;
	}

	/**
	 * @param data_ib_rev the data_ib_rev to set
	 */
	public void setData_ib_rev(float data_ib_rev) {
		this.data_ib_rev = data_ib_rev;
	}

	/**
	 * @param num_active_days the num_active_days to set
	 */
	public void setNum_active_days(float num_active_days) {
		this.num_active_days = num_active_days;
	}

	/**
	 * @param pc094 the pc094 to set
	 */
	public void setPc094(float pc094) {
		this.pc094 = pc094;
	}

	/**
	 * @param pc097 the pc097 to set
	 */
	public void setPc097(float pc097) {
		this.pc097 = pc097;
	}

	/**
	 * @param rt_rch_cnt the rt_rch_cnt to set
	 */
	public void setRt_rch_cnt(float rt_rch_cnt) {
		this.rt_rch_cnt = rt_rch_cnt;
	}

	/**
	 * @param num_sms_l30d the num_sms_l30d to set
	 */
	public void setNum_sms_l30d(float num_sms_l30d) {
		this.num_sms_l30d = num_sms_l30d;
	}

	/**
	 * @param msisdn_range the msisdn_range to set
	 */
	public void setMsisdn_range(float msisdn_range) {
		this.msisdn_range = msisdn_range;
	}

	/**
	 * @param rt_rch_days the rt_rch_days to set
	 */
	public void setRt_rch_days(float rt_rch_days) {
		this.rt_rch_days = rt_rch_days;
	}

	/**
	 * @param num_otgng_calls_l4w the num_otgng_calls_l4w to set
	 */
	public void setNum_otgng_calls_l4w(float num_otgng_calls_l4w) {
		this.num_otgng_calls_l4w = num_otgng_calls_l4w;
	}

	/**
	 * @param rchgs_cnt_l30 the rchgs_cnt_l30 to set
	 */
	public void setRchgs_cnt_l30(float rchgs_cnt_l30) {
		this.rchgs_cnt_l30 = rchgs_cnt_l30;
	}

	/**
	 * @param pc091 the pc091 to set
	 */
	public void setPc091(float pc091) {
		this.pc091 = pc091;
	}

	/**
	 * @param bndl_wa_val_l30 the bndl_wa_val_l30 to set
	 */
	public void setBndl_wa_val_l30(float bndl_wa_val_l30) {
		this.bndl_wa_val_l30 = bndl_wa_val_l30;
	}

	/**
	 * @param pc092 the pc092 to set
	 */
	public void setPc092(float pc092) {
		this.pc092 = pc092;
	}

	/**
	 * @param days_snc_lst_data_pch the days_snc_lst_data_pch to set
	 */
	public void setDays_snc_lst_data_pch(float days_snc_lst_data_pch) {
		this.days_snc_lst_data_pch = days_snc_lst_data_pch;
	}

	/**
	 * @param build_date the build_date to set
	 */
	public void setBuild_date(float build_date) {
		this.build_date = build_date;
	}

	/**
	 * @param aa_rch_rev the aa_rch_rev to set
	 */
	public void setAa_rch_rev(float aa_rch_rev) {
		this.aa_rch_rev = aa_rch_rev;
	}

	/**
	 * @param data_bundle_cnt_250_500mb the data_bundle_cnt_250_500mb to set
	 */
	public void setData_bundle_cnt_250_500mb(float data_bundle_cnt_250_500mb) {
		this.data_bundle_cnt_250_500mb = data_bundle_cnt_250_500mb;
	}

	/**
	 * @param all_revenue_inc_vat the all_revenue_inc_vat to set
	 */
	public void setAll_revenue_inc_vat(float all_revenue_inc_vat) {
		this.all_revenue_inc_vat = all_revenue_inc_vat;
	}

	/**
	 * @param avg_recharge_spnd the avg_recharge_spnd to set
	 */
	public void setAvg_recharge_spnd(float avg_recharge_spnd) {
		this.avg_recharge_spnd = avg_recharge_spnd;
	}

	/**
	 * @param avg_voice_bndl_spnd the avg_voice_bndl_spnd to set
	 */
	public void setAvg_voice_bndl_spnd(float avg_voice_bndl_spnd) {
		this.avg_voice_bndl_spnd = avg_voice_bndl_spnd;
	}

	/**
	 * @param int_voice_alloc_mins the int_voice_alloc_mins to set
	 */
	public void setInt_voice_alloc_mins(float int_voice_alloc_mins) {
		this.int_voice_alloc_mins = int_voice_alloc_mins;
	}

	/**
	 * @param fi_rch_pct the fi_rch_pct to set
	 */
	public void setFi_rch_pct(float fi_rch_pct) {
		this.fi_rch_pct = fi_rch_pct;
	}

	/**
	 * @param jfy_eng_ind the jfy_eng_ind to set
	 */
	public void setJfy_eng_ind(String jfy_eng_ind) {
		this.jfy_eng_ind = jfy_eng_ind;
	}

	/**
	 * @param fi_rch_cnt the fi_rch_cnt to set
	 */
	public void setFi_rch_cnt(float fi_rch_cnt) {
		this.fi_rch_cnt = fi_rch_cnt;
	}

	/**
	 * @param last_int_pch_dt the last_int_pch_dt to set
	 */
	public void setLast_int_pch_dt(String last_int_pch_dt) {
		this.last_int_pch_dt = last_int_pch_dt;
	}

	/**
	 * @param voice_bundle_cnt_30_45min the voice_bundle_cnt_30_45min to set
	 */
	public void setVoice_bundle_cnt_30_45min(float voice_bundle_cnt_30_45min) {
		this.voice_bundle_cnt_30_45min = voice_bundle_cnt_30_45min;
	}

	/**
	 * @param active_day_segment the active_day_segment to set
	 */
	public void setActive_day_segment(String active_day_segment) {
		this.active_day_segment = active_day_segment;
	}

	/**
	 * @param bndl_tckt_cnt_l30 the bndl_tckt_cnt_l30 to set
	 */
	public void setBndl_tckt_cnt_l30(float bndl_tckt_cnt_l30) {
		this.bndl_tckt_cnt_l30 = bndl_tckt_cnt_l30;
	}

	/**
	 * @param oth_rch_cnt the oth_rch_cnt to set
	 */
	public void setOth_rch_cnt(float oth_rch_cnt) {
		this.oth_rch_cnt = oth_rch_cnt;
	}

	/**
	 * @param mdn_days_btw_dt_pch the mdn_days_btw_dt_pch to set
	 */
	public void setMdn_days_btw_dt_pch(float mdn_days_btw_dt_pch) {
		this.mdn_days_btw_dt_pch = mdn_days_btw_dt_pch;
	}

	/**
	 * @param price_adjustment_factor the price_adjustment_factor to set
	 */
	public void setPrice_adjustment_factor(float price_adjustment_factor) {
		this.price_adjustment_factor = price_adjustment_factor;
	}

	/**
	 * @param jfu_bndl_count the jfu_bndl_count to set
	 */
	public void setJfu_bndl_count(float jfu_bndl_count) {
		this.jfu_bndl_count = jfu_bndl_count;
	}

	/**
	 * @param data_bundle_cnt_2048_5120mb the data_bundle_cnt_2048_5120mb to set
	 */
	public void setData_bundle_cnt_2048_5120mb(float data_bundle_cnt_2048_5120mb) {
		this.data_bundle_cnt_2048_5120mb = data_bundle_cnt_2048_5120mb;
	}

	/**
	 * @param sms_ib_rev the sms_ib_rev to set
	 */
	public void setSms_ib_rev(float sms_ib_rev) {
		this.sms_ib_rev = sms_ib_rev;
	}

	/**
	 * @param voice_bundl_alloc_cnt the voice_bundl_alloc_cnt to set
	 */
	public void setVoice_bundl_alloc_cnt(float voice_bundl_alloc_cnt) {
		this.voice_bundl_alloc_cnt = voice_bundl_alloc_cnt;
	}

	/**
	 * @param unique_sms_pch_days the unique_sms_pch_days to set
	 */
	public void setUnique_sms_pch_days(float unique_sms_pch_days) {
		this.unique_sms_pch_days = unique_sms_pch_days;
	}

	/**
	 * @param voice_active_days the voice_active_days to set
	 */
	public void setVoice_active_days(float voice_active_days) {
		this.voice_active_days = voice_active_days;
	}

	/**
	 * @param unique_integrated_pch_days the unique_integrated_pch_days to set
	 */
	public void setUnique_integrated_pch_days(float unique_integrated_pch_days) {
		this.unique_integrated_pch_days = unique_integrated_pch_days;
	}

	/**
	 * @param stretch_factor the stretch_factor to set
	 */
	public void setStretch_factor(float stretch_factor) {
		this.stretch_factor = stretch_factor;
	}

	/**
	 * @param msisdn the msisdn to set
	 */
	public void setMsisdn(float msisdn) {
		this.msisdn = msisdn;
	}

	/**
	 * @param bndl_phr_val_l30 the bndl_phr_val_l30 to set
	 */
	public void setBndl_phr_val_l30(float bndl_phr_val_l30) {
		this.bndl_phr_val_l30 = bndl_phr_val_l30;
	}

	/**
	 * @param mdn_data_pchs_per_day the mdn_data_pchs_per_day to set
	 */
	public void setMdn_data_pchs_per_day(float mdn_data_pchs_per_day) {
		this.mdn_data_pchs_per_day = mdn_data_pchs_per_day;
	}

	/**
	 * @param pc072 the pc072 to set
	 */
	public void setPc072(float pc072) {
		this.pc072 = pc072;
	}

	/**
	 * @param data_bundle_cnt_5120mb_plus the data_bundle_cnt_5120mb_plus to set
	 */
	public void setData_bundle_cnt_5120mb_plus(float data_bundle_cnt_5120mb_plus) {
		this.data_bundle_cnt_5120mb_plus = data_bundle_cnt_5120mb_plus;
	}

	/**
	 * @param offnet_num_incm_calls_l4w the offnet_num_incm_calls_l4w to set
	 */
	public void setOffnet_num_incm_calls_l4w(float offnet_num_incm_calls_l4w) {
		this.offnet_num_incm_calls_l4w = offnet_num_incm_calls_l4w;
	}

	/**
	 * @param unique_voice_alloc_days the unique_voice_alloc_days to set
	 */
	public void setUnique_voice_alloc_days(float unique_voice_alloc_days) {
		this.unique_voice_alloc_days = unique_voice_alloc_days;
	}

	/**
	 * @param unique_voice_pch_days the unique_voice_pch_days to set
	 */
	public void setUnique_voice_pch_days(float unique_voice_pch_days) {
		this.unique_voice_pch_days = unique_voice_pch_days;
	}

	/**
	 * @param last_sms_pch_dt the last_sms_pch_dt to set
	 */
	public void setLast_sms_pch_dt(String last_sms_pch_dt) {
		this.last_sms_pch_dt = last_sms_pch_dt;
	}

	/**
	 * @param data_bundle_cnt_50_250mb the data_bundle_cnt_50_250mb to set
	 */
	public void setData_bundle_cnt_50_250mb(float data_bundle_cnt_50_250mb) {
		this.data_bundle_cnt_50_250mb = data_bundle_cnt_50_250mb;
	}

	/**
	 * @param days_snc_lst_voice_pch the days_snc_lst_voice_pch to set
	 */
	public void setDays_snc_lst_voice_pch(float days_snc_lst_voice_pch) {
		this.days_snc_lst_voice_pch = days_snc_lst_voice_pch;
	}

	/**
	 * @param bndl_phr_cnt_l30 the bndl_phr_cnt_l30 to set
	 */
	public void setBndl_phr_cnt_l30(float bndl_phr_cnt_l30) {
		this.bndl_phr_cnt_l30 = bndl_phr_cnt_l30;
	}

	/**
	 * @param data_usg_status the data_usg_status to set
	 */
	public void setData_usg_status(String data_usg_status) {
		this.data_usg_status = data_usg_status;
	}

	/**
	 * @param customer_segment the customer_segment to set
	 */
	public void setCustomer_segment(String customer_segment) {
		this.customer_segment = customer_segment;
	}

	/**
	 * @param mdn_int_pchs_per_day the mdn_int_pchs_per_day to set
	 */
	public void setMdn_int_pchs_per_day(float mdn_int_pchs_per_day) {
		this.mdn_int_pchs_per_day = mdn_int_pchs_per_day;
	}

	/**
	 * @param voice_bundle_cnt_45_60min the voice_bundle_cnt_45_60min to set
	 */
	public void setVoice_bundle_cnt_45_60min(float voice_bundle_cnt_45_60min) {
		this.voice_bundle_cnt_45_60min = voice_bundle_cnt_45_60min;
	}

	/**
	 * @param aa_rch_days the aa_rch_days to set
	 */
	public void setAa_rch_days(float aa_rch_days) {
		this.aa_rch_days = aa_rch_days;
	}

	/**
	 * @param oob_voice_rev the oob_voice_rev to set
	 */
	public void setOob_voice_rev(float oob_voice_rev) {
		this.oob_voice_rev = oob_voice_rev;
	}

	/**
	 * @param aa_rch_pct the aa_rch_pct to set
	 */
	public void setAa_rch_pct(float aa_rch_pct) {
		this.aa_rch_pct = aa_rch_pct;
	}

	/**
	 * @param fi_bndl_pct the fi_bndl_pct to set
	 */
	public void setFi_bndl_pct(float fi_bndl_pct) {
		this.fi_bndl_pct = fi_bndl_pct;
	}

	/**
	 * @param unique_sms_bundles the unique_sms_bundles to set
	 */
	public void setUnique_sms_bundles(float unique_sms_bundles) {
		this.unique_sms_bundles = unique_sms_bundles;
	}

	/**
	 * @param voice_bundle_cnt_20_30min the voice_bundle_cnt_20_30min to set
	 */
	public void setVoice_bundle_cnt_20_30min(float voice_bundle_cnt_20_30min) {
		this.voice_bundle_cnt_20_30min = voice_bundle_cnt_20_30min;
	}

	/**
	 * @param offnet_num_otgng_msg_l4w the offnet_num_otgng_msg_l4w to set
	 */
	public void setOffnet_num_otgng_msg_l4w(float offnet_num_otgng_msg_l4w) {
		this.offnet_num_otgng_msg_l4w = offnet_num_otgng_msg_l4w;
	}

	/**
	 * @param rchgs_val_l30 the rchgs_val_l30 to set
	 */
	public void setRchgs_val_l30(float rchgs_val_l30) {
		this.rchgs_val_l30 = rchgs_val_l30;
	}

	/**
	 * @param fi_rch_rev the fi_rch_rev to set
	 */
	public void setFi_rch_rev(float fi_rch_rev) {
		this.fi_rch_rev = fi_rch_rev;
	}

	/**
	 * @param sms_alloc the sms_alloc to set
	 */
	public void setSms_alloc(float sms_alloc) {
		this.sms_alloc = sms_alloc;
	}

	/**
	 * @param pc160 the pc160 to set
	 */
	public void setPc160(float pc160) {
		this.pc160 = pc160;
	}

	/**
	 * @param pc161 the pc161 to set
	 */
	public void setPc161(float pc161) {
		this.pc161 = pc161;
	}

	/**
	 * @param jfu_all_bndl_rev the jfu_all_bndl_rev to set
	 */
	public void setJfu_all_bndl_rev(float jfu_all_bndl_rev) {
		this.jfu_all_bndl_rev = jfu_all_bndl_rev;
	}

	/**
	 * @param pc162 the pc162 to set
	 */
	public void setPc162(float pc162) {
		this.pc162 = pc162;
	}

	/**
	 * @param voice_alloc_mins the voice_alloc_mins to set
	 */
	public void setVoice_alloc_mins(float voice_alloc_mins) {
		this.voice_alloc_mins = voice_alloc_mins;
	}

	/**
	 * @param voice_burn_rate the voice_burn_rate to set
	 */
	public void setVoice_burn_rate(float voice_burn_rate) {
		this.voice_burn_rate = voice_burn_rate;
	}

	/**
	 * @param fi_data_ib_rev the fi_data_ib_rev to set
	 */
	public void setFi_data_ib_rev(float fi_data_ib_rev) {
		this.fi_data_ib_rev = fi_data_ib_rev;
	}

	/**
	 * @param pc163 the pc163 to set
	 */
	public void setPc163(float pc163) {
		this.pc163 = pc163;
	}

	/**
	 * @param mdn_days_btw_int_pch the mdn_days_btw_int_pch to set
	 */
	public void setMdn_days_btw_int_pch(float mdn_days_btw_int_pch) {
		this.mdn_days_btw_int_pch = mdn_days_btw_int_pch;
	}

	/**
	 * @param pc164 the pc164 to set
	 */
	public void setPc164(float pc164) {
		this.pc164 = pc164;
	}

	/**
	 * @param sms_bundl_alloc_cnt the sms_bundl_alloc_cnt to set
	 */
	public void setSms_bundl_alloc_cnt(float sms_bundl_alloc_cnt) {
		this.sms_bundl_alloc_cnt = sms_bundl_alloc_cnt;
	}

	/**
	 * @param data_advance_active_days the data_advance_active_days to set
	 */
	public void setData_advance_active_days(float data_advance_active_days) {
		this.data_advance_active_days = data_advance_active_days;
	}

	/**
	 * @param num_incm_calls_l4w the num_incm_calls_l4w to set
	 */
	public void setNum_incm_calls_l4w(float num_incm_calls_l4w) {
		this.num_incm_calls_l4w = num_incm_calls_l4w;
	}

	/**
	 * @param pc045 the pc045 to set
	 */
	public void setPc045(float pc045) {
		this.pc045 = pc045;
	}

	/**
	 * @param pc046 the pc046 to set
	 */
	public void setPc046(float pc046) {
		this.pc046 = pc046;
	}

	/**
	 * @param voice_bundle_cnt_10_20min the voice_bundle_cnt_10_20min to set
	 */
	public void setVoice_bundle_cnt_10_20min(float voice_bundle_cnt_10_20min) {
		this.voice_bundle_cnt_10_20min = voice_bundle_cnt_10_20min;
	}

	/**
	 * @param voice_rev_status the voice_rev_status to set
	 */
	public void setVoice_rev_status(String voice_rev_status) {
		this.voice_rev_status = voice_rev_status;
	}

	/**
	 * @param voice_usg_status the voice_usg_status to set
	 */
	public void setVoice_usg_status(String voice_usg_status) {
		this.voice_usg_status = voice_usg_status;
	}

	/**
	 * @param days_snc_lst_int_pch the days_snc_lst_int_pch to set
	 */
	public void setDays_snc_lst_int_pch(float days_snc_lst_int_pch) {
		this.days_snc_lst_int_pch = days_snc_lst_int_pch;
	}

	/**
	 * @param unique_voice_bundles the unique_voice_bundles to set
	 */
	public void setUnique_voice_bundles(float unique_voice_bundles) {
		this.unique_voice_bundles = unique_voice_bundles;
	}

	/**
	 * @param data_burn_rate the data_burn_rate to set
	 */
	public void setData_burn_rate(float data_burn_rate) {
		this.data_burn_rate = data_burn_rate;
	}

	/**
	 * @param fi_voice_ib_rev the fi_voice_ib_rev to set
	 */
	public void setFi_voice_ib_rev(float fi_voice_ib_rev) {
		this.fi_voice_ib_rev = fi_voice_ib_rev;
	}

	/**
	 * @param voice_ib_rev the voice_ib_rev to set
	 */
	public void setVoice_ib_rev(float voice_ib_rev) {
		this.voice_ib_rev = voice_ib_rev;
	}

	/**
	 * @param data_bundl_alloc_cnt the data_bundl_alloc_cnt to set
	 */
	public void setData_bundl_alloc_cnt(float data_bundl_alloc_cnt) {
		this.data_bundl_alloc_cnt = data_bundl_alloc_cnt;
	}

	/**
	 * @param ib_mb the ib_mb to set
	 */
	public void setIb_mb(float ib_mb) {
		this.ib_mb = ib_mb;
	}

	/**
	 * @param int_data_bundl_alloc_cnt the int_data_bundl_alloc_cnt to set
	 */
	public void setInt_data_bundl_alloc_cnt(float int_data_bundl_alloc_cnt) {
		this.int_data_bundl_alloc_cnt = int_data_bundl_alloc_cnt;
	}

	/**
	 * @param url_usage_pct the url_usage_pct to set
	 */
	public void setUrl_usage_pct(float url_usage_pct) {
		this.url_usage_pct = url_usage_pct;
	}

	/**
	 * @param avg_fi_spnd the avg_fi_spnd to set
	 */
	public void setAvg_fi_spnd(float avg_fi_spnd) {
		this.avg_fi_spnd = avg_fi_spnd;
	}

	/**
	 * @param ib_min the ib_min to set
	 */
	public void setIb_min(float ib_min) {
		this.ib_min = ib_min;
	}

	/**
	 * @param int_voice_bundl_alloc_cnt the int_voice_bundl_alloc_cnt to set
	 */
	public void setInt_voice_bundl_alloc_cnt(float int_voice_bundl_alloc_cnt) {
		this.int_voice_bundl_alloc_cnt = int_voice_bundl_alloc_cnt;
	}

	/**
	 * @param mdn_days_btw_voice_pch the mdn_days_btw_voice_pch to set
	 */
	public void setMdn_days_btw_voice_pch(float mdn_days_btw_voice_pch) {
		this.mdn_days_btw_voice_pch = mdn_days_btw_voice_pch;
	}

	/**
	 * @param pmt_meth_cd the pmt_meth_cd to set
	 */
	public void setPmt_meth_cd(String pmt_meth_cd) {
		this.pmt_meth_cd = pmt_meth_cd;
	}

	/**
	 * @param unique_data_bundles the unique_data_bundles to set
	 */
	public void setUnique_data_bundles(float unique_data_bundles) {
		this.unique_data_bundles = unique_data_bundles;
	}

	/**
	 * @param pcnt_offnet_out_calls_l4w the pcnt_offnet_out_calls_l4w to set
	 */
	public void setPcnt_offnet_out_calls_l4w(float pcnt_offnet_out_calls_l4w) {
		this.pcnt_offnet_out_calls_l4w = pcnt_offnet_out_calls_l4w;
	}

	/**
	 * @param bndl_tckt_val_l30 the bndl_tckt_val_l30 to set
	 */
	public void setBndl_tckt_val_l30(float bndl_tckt_val_l30) {
		this.bndl_tckt_val_l30 = bndl_tckt_val_l30;
	}

	/**
	 * @param avg_int_bndl_spnd the avg_int_bndl_spnd to set
	 */
	public void setAvg_int_bndl_spnd(float avg_int_bndl_spnd) {
		this.avg_int_bndl_spnd = avg_int_bndl_spnd;
	}

	/**
	 * @param jfu_voice_bndl_rev the jfu_voice_bndl_rev to set
	 */
	public void setJfu_voice_bndl_rev(float jfu_voice_bndl_rev) {
		this.jfu_voice_bndl_rev = jfu_voice_bndl_rev;
	}

	/**
	 * @param pc055 the pc055 to set
	 */
	public void setPc055(float pc055) {
		this.pc055 = pc055;
	}

	/**
	 * @param data_active_days the data_active_days to set
	 */
	public void setData_active_days(float data_active_days) {
		this.data_active_days = data_active_days;
	}

	/**
	 * @param days_snc_lst_sms_pch the days_snc_lst_sms_pch to set
	 */
	public void setDays_snc_lst_sms_pch(float days_snc_lst_sms_pch) {
		this.days_snc_lst_sms_pch = days_snc_lst_sms_pch;
	}

	/**
	 * @param voice_bundle_cnt_60_120min the voice_bundle_cnt_60_120min to set
	 */
	public void setVoice_bundle_cnt_60_120min(float voice_bundle_cnt_60_120min) {
		this.voice_bundle_cnt_60_120min = voice_bundle_cnt_60_120min;
	}

	/**
	 * @param data_bundle_cnt_0_50mb the data_bundle_cnt_0_50mb to set
	 */
	public void setData_bundle_cnt_0_50mb(float data_bundle_cnt_0_50mb) {
		this.data_bundle_cnt_0_50mb = data_bundle_cnt_0_50mb;
	}

	/**
	 * @param vodabuck_burn_factor the vodabuck_burn_factor to set
	 */
	public void setVodabuck_burn_factor(float vodabuck_burn_factor) {
		this.vodabuck_burn_factor = vodabuck_burn_factor;
	}

	/**
	 * @param avg_oth_spnd the avg_oth_spnd to set
	 */
	public void setAvg_oth_spnd(float avg_oth_spnd) {
		this.avg_oth_spnd = avg_oth_spnd;
	}

	/**
	 * @param data_alloc_mb the data_alloc_mb to set
	 */
	public void setData_alloc_mb(float data_alloc_mb) {
		this.data_alloc_mb = data_alloc_mb;
	}

	/**
	 * @param oth_rch_rev the oth_rch_rev to set
	 */
	public void setOth_rch_rev(float oth_rch_rev) {
		this.oth_rch_rev = oth_rch_rev;
	}

	/**
	 * @param daily_data_usage_avg the daily_data_usage_avg to set
	 */
	public void setDaily_data_usage_avg(float daily_data_usage_avg) {
		this.daily_data_usage_avg = daily_data_usage_avg;
	}

	/**
	 * @param pcnt_inc_calls_l4w the pcnt_inc_calls_l4w to set
	 */
	public void setPcnt_inc_calls_l4w(float pcnt_inc_calls_l4w) {
		this.pcnt_inc_calls_l4w = pcnt_inc_calls_l4w;
	}

	/**
	 * @param last_voice_pch_dt the last_voice_pch_dt to set
	 */
	public void setLast_voice_pch_dt(String last_voice_pch_dt) {
		this.last_voice_pch_dt = last_voice_pch_dt;
	}

	/**
	 * @param pc048 the pc048 to set
	 */
	public void setPc048(float pc048) {
		this.pc048 = pc048;
	}

	/**
	 * @param data_bundle_cnt_500_1024mb the data_bundle_cnt_500_1024mb to set
	 */
	public void setData_bundle_cnt_500_1024mb(float data_bundle_cnt_500_1024mb) {
		this.data_bundle_cnt_500_1024mb = data_bundle_cnt_500_1024mb;
	}

	/**
	 * @param offnet_num_otgng_calls_l4w the offnet_num_otgng_calls_l4w to set
	 */
	public void setOffnet_num_otgng_calls_l4w(float offnet_num_otgng_calls_l4w) {
		this.offnet_num_otgng_calls_l4w = offnet_num_otgng_calls_l4w;
	}

	/**
	 * @param voice_behav_seg the voice_behav_seg to set
	 */
	public void setVoice_behav_seg(String voice_behav_seg) {
		this.voice_behav_seg = voice_behav_seg;
	}

	/**
	 * @param avg_rt_spnd the avg_rt_spnd to set
	 */
	public void setAvg_rt_spnd(float avg_rt_spnd) {
		this.avg_rt_spnd = avg_rt_spnd;
	}

	/**
	 * @param num_incm_msg_l4w the num_incm_msg_l4w to set
	 */
	public void setNum_incm_msg_l4w(float num_incm_msg_l4w) {
		this.num_incm_msg_l4w = num_incm_msg_l4w;
	}

	/**
	 * @param int_ib_min the int_ib_min to set
	 */
	public void setInt_ib_min(float int_ib_min) {
		this.int_ib_min = int_ib_min;
	}

	/**
	 * @param integrated_ib_rev the integrated_ib_rev to set
	 */
	public void setIntegrated_ib_rev(float integrated_ib_rev) {
		this.integrated_ib_rev = integrated_ib_rev;
	}

	/**
	 * @param payment_method_code the payment_method_code to set
	 */
	public void setPayment_method_code(String payment_method_code) {
		this.payment_method_code = payment_method_code;
	}

	/**
	 * @param pc022 the pc022 to set
	 */
	public void setPc022(float pc022) {
		this.pc022 = pc022;
	}

	/**
	 * @param unique_data_pch_days the unique_data_pch_days to set
	 */
	public void setUnique_data_pch_days(float unique_data_pch_days) {
		this.unique_data_pch_days = unique_data_pch_days;
	}

	/**
	 * @param oob_mb the oob_mb to set
	 */
	public void setOob_mb(float oob_mb) {
		this.oob_mb = oob_mb;
	}

	/**
	 * @param pc023 the pc023 to set
	 */
	public void setPc023(float pc023) {
		this.pc023 = pc023;
	}

	/**
	 * @param l30_activity_flag the l30_activity_flag to set
	 */
	public void setL30_activity_flag(float l30_activity_flag) {
		this.l30_activity_flag = l30_activity_flag;
	}

	/**
	 * @param pc024 the pc024 to set
	 */
	public void setPc024(float pc024) {
		this.pc024 = pc024;
	}

	/**
	 * @param oth_rch_days the oth_rch_days to set
	 */
	public void setOth_rch_days(float oth_rch_days) {
		this.oth_rch_days = oth_rch_days;
	}

	/**
	 * @param total_rev_l30d the total_rev_l30d to set
	 */
	public void setTotal_rev_l30d(float total_rev_l30d) {
		this.total_rev_l30d = total_rev_l30d;
	}

	/**
	 * @param data_behav_seg the data_behav_seg to set
	 */
	public void setData_behav_seg(String data_behav_seg) {
		this.data_behav_seg = data_behav_seg;
	}

	/**
	 * @param data_rev_status the data_rev_status to set
	 */
	public void setData_rev_status(String data_rev_status) {
		this.data_rev_status = data_rev_status;
	}

	/**
	 * @param tenure_group the tenure_group to set
	 */
	public void setTenure_group(String tenure_group) {
		this.tenure_group = tenure_group;
	}

	/**
	 * @param aa_rch_cnt the aa_rch_cnt to set
	 */
	public void setAa_rch_cnt(float aa_rch_cnt) {
		this.aa_rch_cnt = aa_rch_cnt;
	}

	/**
	 * @param jfu_ratio the jfu_ratio to set
	 */
	public void setJfu_ratio(float jfu_ratio) {
		this.jfu_ratio = jfu_ratio;
	}

	/**
	 * @param avg_incm_calls_pw the avg_incm_calls_pw to set
	 */
	public void setAvg_incm_calls_pw(float avg_incm_calls_pw) {
		this.avg_incm_calls_pw = avg_incm_calls_pw;
	}

	/**
	 * @param minutes_l30d the minutes_l30d to set
	 */
	public void setMinutes_l30d(float minutes_l30d) {
		this.minutes_l30d = minutes_l30d;
	}

	/**
	 * @param int_spnd_pct the int_spnd_pct to set
	 */
	public void setInt_spnd_pct(float int_spnd_pct) {
		this.int_spnd_pct = int_spnd_pct;
	}

	/**
	 * @param oob_min the oob_min to set
	 */
	public void setOob_min(float oob_min) {
		this.oob_min = oob_min;
	}

	/**
	 * @param tot_calls the tot_calls to set
	 */
	public void setTot_calls(float tot_calls) {
		this.tot_calls = tot_calls;
	}

	/**
	 * @param data_adv_rev the data_adv_rev to set
	 */
	public void setData_adv_rev(float data_adv_rev) {
		this.data_adv_rev = data_adv_rev;
	}

	/**
	 * @param conn_day the conn_day to set
	 */
	public void setConn_day(float conn_day) {
		this.conn_day = conn_day;
	}

	/**
	 * @param jfu_data_bndl_rev the jfu_data_bndl_rev to set
	 */
	public void setJfu_data_bndl_rev(float jfu_data_bndl_rev) {
		this.jfu_data_bndl_rev = jfu_data_bndl_rev;
	}

	/**
	 * @param days_snc_lst_actvy the days_snc_lst_actvy to set
	 */
	public void setDays_snc_lst_actvy(float days_snc_lst_actvy) {
		this.days_snc_lst_actvy = days_snc_lst_actvy;
	}

	/**
	 * @param pc031 the pc031 to set
	 */
	public void setPc031(float pc031) {
		this.pc031 = pc031;
	}

	/**
	 * @param voice_bundle_cnt_0_10min the voice_bundle_cnt_0_10min to set
	 */
	public void setVoice_bundle_cnt_0_10min(float voice_bundle_cnt_0_10min) {
		this.voice_bundle_cnt_0_10min = voice_bundle_cnt_0_10min;
	}

	/**
	 * @param pc032 the pc032 to set
	 */
	public void setPc032(float pc032) {
		this.pc032 = pc032;
	}

	/**
	 * @param pc033 the pc033 to set
	 */
	public void setPc033(float pc033) {
		this.pc033 = pc033;
	}

	/**
	 * @param vodabuck_conversion_rate the vodabuck_conversion_rate to set
	 */
	public void setVodabuck_conversion_rate(float vodabuck_conversion_rate) {
		this.vodabuck_conversion_rate = vodabuck_conversion_rate;
	}

	/**
	 * @param pc035 the pc035 to set
	 */
	public void setPc035(float pc035) {
		this.pc035 = pc035;
	}

	/**
	 * @param avg_aa_spnd the avg_aa_spnd to set
	 */
	public void setAvg_aa_spnd(float avg_aa_spnd) {
		this.avg_aa_spnd = avg_aa_spnd;
	}

	/**
	 * @param avg_data_bndl_spnd the avg_data_bndl_spnd to set
	 */
	public void setAvg_data_bndl_spnd(float avg_data_bndl_spnd) {
		this.avg_data_bndl_spnd = avg_data_bndl_spnd;
	}

	/**
	 * @param data_advance_bndl_cnt the data_advance_bndl_cnt to set
	 */
	public void setData_advance_bndl_cnt(float data_advance_bndl_cnt) {
		this.data_advance_bndl_cnt = data_advance_bndl_cnt;
	}

	/**
	 * @param num_otgng_msg_l4w the num_otgng_msg_l4w to set
	 */
	public void setNum_otgng_msg_l4w(float num_otgng_msg_l4w) {
		this.num_otgng_msg_l4w = num_otgng_msg_l4w;
	}

	/**
	 * @param fi_rch_days the fi_rch_days to set
	 */
	public void setFi_rch_days(float fi_rch_days) {
		this.fi_rch_days = fi_rch_days;
	}

	/**
	 * @param int_data_alloc_mb the int_data_alloc_mb to set
	 */
	public void setInt_data_alloc_mb(float int_data_alloc_mb) {
		this.int_data_alloc_mb = int_data_alloc_mb;
	}

	/**
	 * @param integrated_bundl_alloc_cnt the integrated_bundl_alloc_cnt to set
	 */
	public void setIntegrated_bundl_alloc_cnt(float integrated_bundl_alloc_cnt) {
		this.integrated_bundl_alloc_cnt = integrated_bundl_alloc_cnt;
	}

	/**
	 * @param last_rch_dt the last_rch_dt to set
	 */
	public void setLast_rch_dt(String last_rch_dt) {
		this.last_rch_dt = last_rch_dt;
	}

	/**
	 * @param bndl_wa_cnt_l30 the bndl_wa_cnt_l30 to set
	 */
	public void setBndl_wa_cnt_l30(float bndl_wa_cnt_l30) {
		this.bndl_wa_cnt_l30 = bndl_wa_cnt_l30;
	}

	/**
	 * @param oob_data_rev the oob_data_rev to set
	 */
	public void setOob_data_rev(float oob_data_rev) {
		this.oob_data_rev = oob_data_rev;
	}

	/**
	 * @param data_spnd_pct the data_spnd_pct to set
	 */
	public void setData_spnd_pct(float data_spnd_pct) {
		this.data_spnd_pct = data_spnd_pct;
	}

	/**
	 * @param jfu_voice_bndl_cnt the jfu_voice_bndl_cnt to set
	 */
	public void setJfu_voice_bndl_cnt(float jfu_voice_bndl_cnt) {
		this.jfu_voice_bndl_cnt = jfu_voice_bndl_cnt;
	}

	/**
	 * @param pc026 the pc026 to set
	 */
	public void setPc026(float pc026) {
		this.pc026 = pc026;
	}

	/**
	 * @param pc027 the pc027 to set
	 */
	public void setPc027(float pc027) {
		this.pc027 = pc027;
	}

	/**
	 * @param paid_data_bndl_alloc_cnt the paid_data_bndl_alloc_cnt to set
	 */
	public void setPaid_data_bndl_alloc_cnt(float paid_data_bndl_alloc_cnt) {
		this.paid_data_bndl_alloc_cnt = paid_data_bndl_alloc_cnt;
	}

	/**
	 * @param pc028 the pc028 to set
	 */
	public void setPc028(float pc028) {
		this.pc028 = pc028;
	}

	/**
	 * @param tenure_mths_cnt the tenure_mths_cnt to set
	 */
	public void setTenure_mths_cnt(float tenure_mths_cnt) {
		this.tenure_mths_cnt = tenure_mths_cnt;
	}

	

}
