/*
 * Declares the server API as Retrofit endpoints: an instance made by Retrofit.create turns each
 * call into an HTTP POST to the given path, resolved against the Retrofit base URL. Every method
 * except uploadImage sends its Map as form-url-encoded fields, so each entry becomes one
 * name=value pair, with the value written in its string form. uploadImage instead posts a
 * caller-built MultipartBody as the raw request body. Every method yields an Observable of a Gson
 * JsonElement, so callers pick fields out of the JSON tree themselves. No request goes out until
 * the returned Observable is subscribed, and the subscriber then gets the single response or the
 * error.
 */
package com.fenvetia.chuangxue.utils.network;

import com.google.gson.JsonElement;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RetrofitService {
    //得到验证码
    @FormUrlEncoded
    @POST("user/sms.html")
    Observable<JsonElement> getSmsCode(@FieldMap Map<String, Object> params);

    //注册
    @FormUrlEncoded
    @POST("user/register.html")
    Observable<JsonElement> register(@FieldMap Map<String, Object> params);

    //登录
    @FormUrlEncoded
    @POST("user/login.html")
    Observable<JsonElement> login(@FieldMap Map<String, Object> params);

    //获取轮播图
    @FormUrlEncoded
    @POST("index/home.html")
    Observable<JsonElement> getIndex(@FieldMap Map<String, Object> params);

    //获取首页消息
    @FormUrlEncoded
    @POST("index/message.html")
    Observable<JsonElement> getXY(@FieldMap Map<String, Object> params);

    //上传头像等
    @POST("index/add-image.html")
    Observable<JsonElement> uploadImage(@Body MultipartBody file);

    //修改密码
    @FormUrlEncoded
    @POST("user/change-password.html")
    Observable<JsonElement> setting_password(@FieldMap Map<String, Object> params);

    //实名验证
    @FormUrlEncoded
    @POST("user/is-real.html")
    Observable<JsonElement> user_real(@FieldMap Map<String, Object> params);

    //检查用户信息是否完整
    @FormUrlEncoded
    @POST("user/user-check.html")
    Observable<JsonElement> checkUserInfo(@FieldMap Map<String, Object> params);

    //校验密码
    @FormUrlEncoded
    @POST("user/check-password.html")
    Observable<JsonElement> duihuanPassword(@FieldMap Map<String, Object> params);

    //添加地址
    @FormUrlEncoded
    @POST("user/add-address.html")
    Observable<JsonElement> addAddress(@FieldMap Map<String, Object> params);

    //编辑地址
    @FormUrlEncoded
    @POST("user/edit-address.html")
    Observable<JsonElement> modifyAddress(@FieldMap Map<String, Object> params);

    //删除地址
    @FormUrlEncoded
    @POST("user/delete-address.html")
    Observable<JsonElement> deleteAddress(@FieldMap Map<String, Object> params);

    //获取地址
    @FormUrlEncoded
    @POST("user/address.html")
    Observable<JsonElement> getAddress(@FieldMap Map<String, Object> params);

    //获取省份
    @FormUrlEncoded
    @POST("user/province.html")
    Observable<JsonElement> getProvince(@FieldMap Map<String, Object> params);

    //获取课程类型
    @FormUrlEncoded
    @POST("course/index.html")
    Observable<JsonElement> getCourseType(@FieldMap Map<String, Object> params);

    //获取书籍
    @FormUrlEncoded
    @POST("course/books.html")
    Observable<JsonElement> getBooks(@FieldMap Map<String, Object> params);

    //获取书籍列表
    @FormUrlEncoded
    @POST("course/list.html")
    Observable<JsonElement> getBookList(@FieldMap Map<String, Object> params);

    //获取我的兑换、推荐的人
    @FormUrlEncoded
    @POST("user/intellect.html")
    Observable<JsonElement> getIntelligence(@FieldMap Map<String, Object> params);

    //阅读
    @FormUrlEncoded
    @POST("course/detail.html")
    Observable<JsonElement> getReadDetail(@FieldMap Map<String, Object> params);

    //兑换
    @FormUrlEncoded
    @POST("course/exchange.html")
    Observable<JsonElement> duihuanCourse(@FieldMap Map<String, Object> params);

    //广告
    @FormUrlEncoded
    @POST("hx/down-image.html")
    Observable<JsonElement> downAD(@FieldMap Map<String, Object> params);

    //看广告赠送时长
    @FormUrlEncoded
    @POST("course/read.html")
    Observable<JsonElement> downTime(@FieldMap Map<String, Object> params);

    //收藏
    @FormUrlEncoded
    @POST("course/collect.html")
    Observable<JsonElement> doCollection(@FieldMap Map<String, Object> params);

    //获取我的收藏
    @FormUrlEncoded
    @POST("course/my-collection.html")
    Observable<JsonElement> getCollection(@FieldMap Map<String, Object> params);

    //问题反馈
    @FormUrlEncoded
    @POST("user/question.html")
    Observable<JsonElement> feedback(@FieldMap Map<String, Object> params);

    //问题列表
    @FormUrlEncoded
    @POST("user/question-list.html")
    Observable<JsonElement> getReplyList(@FieldMap Map<String, Object> params);

    //问题详情
    @FormUrlEncoded
    @POST("user/question-detail.html")
    Observable<JsonElement> getReplyDetails(@FieldMap Map<String, Object> params);

    //活动列表
    @FormUrlEncoded
    @POST("activity/list.html")
    Observable<JsonElement> getPromotion(@FieldMap Map<String, Object> params);

    //社群列表
    @FormUrlEncoded
    @POST("community/list.html")
    Observable<JsonElement> getCommunityList(@FieldMap Map<String, Object> params);

    //活动详情
    @FormUrlEncoded
    @POST("activity/detail.html")
    Observable<JsonElement> getEventDetail(@FieldMap Map<String, Object> params);

    //删除反馈
    @FormUrlEncoded
    @POST("user/question-delete.html")
    Observable<JsonElement> deleteReply(@FieldMap Map<String, Object> params);

    //学院列表
    @FormUrlEncoded
    @POST("college/list.html")
    Observable<JsonElement> getCollegeList(@FieldMap Map<String, Object> params);

    //学院详情
    @FormUrlEncoded
    @POST("college/detail.html")
    Observable<JsonElement> getCollegeDetail(@FieldMap Map<String, Object> params);

    //添加学院
    @FormUrlEncoded
    @POST("college/create.html")
    Observable<JsonElement> createCollege(@FieldMap Map<String, Object> params);

    //修改学院
    @FormUrlEncoded
    @POST("college/update.html")
    Observable<JsonElement> modifyCollege(@FieldMap Map<String, Object> params);

    //加入学院
    @FormUrlEncoded
    @POST("college/add.html")
    Observable<JsonElement> joinCollege(@FieldMap Map<String, Object> params);

    //退出学院
    @FormUrlEncoded
    @POST("college/out.html")
    Observable<JsonElement> outCollege(@FieldMap Map<String, Object> params);

    //获取我所在的学院
    @FormUrlEncoded
    @POST("user/class.html")
    Observable<JsonElement> getMyClass(@FieldMap Map<String, Object> params);

    //获取社群成员
    @FormUrlEncoded
    @POST("community/member.html")
    Observable<JsonElement> getCommunityPeople(@FieldMap Map<String, Object> params);

    //获取学生列表
    @FormUrlEncoded
    @POST("college/member.html")
    Observable<JsonElement> getStudentList(@FieldMap Map<String, Object> params);

    //报告
    @FormUrlEncoded
    @POST("aliyun/is-paid3.html")
    Observable<JsonElement> needPaid(@FieldMap Map<String, Object> params);

    //报告
    @FormUrlEncoded
    @POST("aliyun/token2.html")
    Observable<JsonElement> getAliToken2(@FieldMap Map<String, Object> params);

    //体验报告
    @FormUrlEncoded
    @POST("aliyun/token1.html")
    Observable<JsonElement> getAliToken1(@FieldMap Map<String, Object> params);

    //调查问卷
    @FormUrlEncoded
    @POST("aliyun/token.html")
    Observable<JsonElement> getAliToken(@FieldMap Map<String, Object> params);

    //添加评论
    @FormUrlEncoded
    @POST("course/add-comment.html")
    Observable<JsonElement> addComment(@FieldMap Map<String, Object> params);

    //分享成功
    @FormUrlEncoded
    @POST("user/share.html")
    Observable<JsonElement> shareSuccess(@FieldMap Map<String, Object> params);

    //创建社群
    @FormUrlEncoded
    @POST("community/create.html")
    Observable<JsonElement> createCommunity(@FieldMap Map<String, Object> params);

    //修改社群信息
    @FormUrlEncoded
    @POST("community/update.html")
    Observable<JsonElement> updateCommunity(@FieldMap Map<String, Object> params);

    //退出社群
    @FormUrlEncoded
    @POST("community/out.html")
    Observable<JsonElement> doCommunityOut(@FieldMap Map<String, Object> params);

    //社群详情
    @FormUrlEncoded
    @POST("community/detail.html")
    Observable<JsonElement> getCommunityDetail(@FieldMap Map<String, Object> params);

    //加入社群
    @FormUrlEncoded
    @POST("community/add.html")
    Observable<JsonElement> joinCommunity(@FieldMap Map<String, Object> params);

    //消息列表
    @FormUrlEncoded
    @POST("message/list.html")
    Observable<JsonElement> getMsgList(@FieldMap Map<String, Object> params);

    //消息类型
    @FormUrlEncoded
    @POST("message/type.html")
    Observable<JsonElement> getMsgType(@FieldMap Map<String, Object> params);

    //消息详情
    @FormUrlEncoded
    @POST("message/detail.html")
    Observable<JsonElement> getMsgDetail(@FieldMap Map<String, Object> params);

    //获取今日阅读
    @FormUrlEncoded
    @POST("index/today-read.html")
    Observable<JsonElement> getTodayRead(@FieldMap Map<String, Object> params);

    //修改地理位置
    @FormUrlEncoded
    @POST("index/reposition.html")
    Observable<JsonElement> modifyLocation(@FieldMap Map<String, Object> params);

    //附近好友
    @FormUrlEncoded
    @POST("index/people.html")
    Observable<JsonElement> getNearbyPeople(@FieldMap Map<String, Object> params);

    //获取我的经验值
    @FormUrlEncoded
    @POST("user/experience.html")
    Observable<JsonElement> getExperience(@FieldMap Map<String, Object> params);

    //获取我的积分
    @FormUrlEncoded
    @POST("user/credits.html")
    Observable<JsonElement> getCredits(@FieldMap Map<String, Object> params);

    //获取我的level
    @FormUrlEncoded
    @POST("user/level.html")
    Observable<JsonElement> getLevel(@FieldMap Map<String, Object> params);

    //获取验证结果
    @FormUrlEncoded
    @POST("aliyun/result.html")
    Observable<JsonElement> result(@FieldMap Map<String, Object> params);

    //获取产品信息
    @FormUrlEncoded
    @POST("shop/home.html")
    Observable<JsonElement> getShop(@FieldMap Map<String, Object> params);

    //商品列表
    @FormUrlEncoded
    @POST("shop/list.html")
    Observable<JsonElement> shopList(@FieldMap Map<String, Object> params);

    //商品详情
    @FormUrlEncoded
    @POST("shop/detail.html")
    Observable<JsonElement> shopDetail(@FieldMap Map<String, Object> params);

    //添加订单
    @FormUrlEncoded
    @POST("shop/add-order.html")
    Observable<JsonElement> shopAddOrder(@FieldMap Map<String, Object> params);

    //支付
    @FormUrlEncoded
    @POST("shop/pay.html")
    Observable<JsonElement> shopPay(@FieldMap Map<String, Object> params);

    //帮助列表
    @FormUrlEncoded
    @POST("help/list.html")
    Observable<JsonElement> getGuideItem(@FieldMap Map<String, Object> params);

    //帮助分类
    @FormUrlEncoded
    @POST("help/category.html")
    Observable<JsonElement> getGuideTab(@FieldMap Map<String, Object> params);

    //帮助详情
    @FormUrlEncoded
    @POST("help/detail.html")
    Observable<JsonElement> getHelpContent(@FieldMap Map<String, Object> params);

    //新闻分类
    @FormUrlEncoded
    @POST("news/category.html")
    Observable<JsonElement> getNewsCategory(@FieldMap Map<String, Object> params);

    //新闻详情
    @FormUrlEncoded
    @POST("news/detail.html")
    Observable<JsonElement> getNewsDetail(@FieldMap Map<String, Object> params);

    //新闻列表
    @FormUrlEncoded
    @POST("news/list.html")
    Observable<JsonElement> getNewsList(@FieldMap Map<String, Object> params);

    //微信pay
    @FormUrlEncoded
    @POST("index/wx-pay.html")
    Observable<JsonElement> micPay(@FieldMap Map<String, Object> params);

    //解绑
    @FormUrlEncoded
    @POST("user/remove-binding.html")
    Observable<JsonElement> unbindDevice(@FieldMap Map<String, Object> params);

    //检查新版本
    @FormUrlEncoded
    @POST("index/app-update.html")
    Observable<JsonElement> checkNewVision(@FieldMap Map<String, Object> params);

    //匹配
    @FormUrlEncoded
    @POST("index/invitation.html")
    Observable<JsonElement> inviteNearby(@FieldMap Map<String, Object> params);

    //不匹配
    @FormUrlEncoded
    @POST("index/change-recommend.html")
    Observable<JsonElement> changeRecommend(@FieldMap Map<String, Object> params);

    //同意邀请
    @FormUrlEncoded
    @POST("message/agree.html")
    Observable<JsonElement> agreeJoin(@FieldMap Map<String, Object> params);

    //支付2
    @FormUrlEncoded
    @POST("index/pay.html")
    Observable<JsonElement> payReal(@FieldMap Map<String, Object> params);

    //兼职，添加图片
    @FormUrlEncoded
    @POST("hx/add-image.html")
    Observable<JsonElement> partnerAddAD(@FieldMap Map<String, Object> params);

    //图片列表
    @FormUrlEncoded
    @POST("hx/image.html")
    Observable<JsonElement> getPartnerAD(@FieldMap Map<String, Object> params);

    //兼职信息
    @FormUrlEncoded
    @POST("hx/index.html")
    Observable<JsonElement> getPartnerInfo(@FieldMap Map<String, Object> params);

    //分红详情
    @FormUrlEncoded
    @POST("hx/goods-get.html")
    Observable<JsonElement> getDividendDetails(@FieldMap Map<String, Object> params);

    //重置密码
    @FormUrlEncoded
    @POST("user/forget-password.html")
    Observable<JsonElement> resetPassword(@FieldMap Map<String, Object> params);

    //获取用户信息
    @FormUrlEncoded
    @POST("user/info.html")
    Observable<JsonElement> getUserInfo(@FieldMap Map<String, Object> params);

    //微信支付
    @FormUrlEncoded
    @POST("shop/test.html")
    Observable<JsonElement> requestPay(@FieldMap Map<String, Object> params);

    //完成订单
    @FormUrlEncoded
    @POST("shop/finish.html")
    Observable<JsonElement> completeOrder(@FieldMap Map<String, Object> params);

    //取消订单
    @FormUrlEncoded
    @POST("shop/cancel.html")
    Observable<JsonElement> cancelOrder(@FieldMap Map<String, Object> params);

    //我的订单
    @FormUrlEncoded
    @POST("shop/order.html")
    Observable<JsonElement> myOrder(@FieldMap Map<String, Object> params);

    //实名验证失败
    @FormUrlEncoded
    @POST("user/real-failed.html")
    Observable<JsonElement> realFailed(@FieldMap Map<String, Object> params);
}
