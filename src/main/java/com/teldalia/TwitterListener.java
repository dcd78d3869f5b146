/*
 * Callback interface for asynchronous API calls, with one method for each operation. Each receives
 * that call's parsed result: a user, status, list, id set, flag or search result. Failures arrive
 * instead through onException, together with the TwitterMethod that failed.
 */
package com.teldalia;

public interface TwitterListener {
    void gotUserDetail(User user);
    /**
     * Paged results come as PagableResponseList, which also exposes cursors for the previous and
     * next pages.
     */
    void gotFriendsStatuses(PagableResponseList<User> users);
    void gotFollowersStatuses(PagableResponseList<User> users);

    /**
     * Timeline results come as ResponseList, which carries the rate limit status read from the
     * response headers.
     */
    void gotFriendsTimeline(ResponseList<Status> statuses);
    void gotUserTimeline(ResponseList<Status> statuses);
    void gotMentions(ResponseList<Status> statuses);
    void gotPublicTimeline(ResponseList<Status> statuses);
    void gotHomeTimeline(ResponseList<Status> statuses);

    /**
     * Retweet queries, each delivering a list of statuses.
     */
    void gotRetweetedByMe(ResponseList<Status> statuses);
    void gotRetweetedToMe(ResponseList<Status> statuses);
    void gotRetweetsOfMe(ResponseList<Status> statuses);
    void gotRetweets(ResponseList<Status> statuses);

    /**
     * Single-object results for friendship, status, message, favorite, notification, block and
     * profile operations.
     */
    void createdFriendship(User user);
    void destroyedFriendship(User user);
    /**
     * Existence checks deliver a plain boolean instead of an object.
     */
    void gotExistsFriendship(boolean exists);
    void gotShowStatus(Status status);
    void updatedStatus(Status status);
    void destroyedStatus(Status status);
    void sentDirectMessage(DirectMessage message);
    void destroyedDirectMessage(DirectMessage message);
    void createdFavorite(Status status);
    void destroyedFavorite(Status status);
    void gotFavorites(ResponseList<Status> statuses);
    void enabledNotification(User user);
    void disabledNotification(User user);
    void createdBlock(User user);
    void destroyedBlock(User user);
    void gotExistsBlock(boolean blockExists);
    void gotBlockingUsers(ResponseList<User> users);
    void gotBlockingUsersIDs(IDs ids);
    void retweetedStatus(Status status);
    void updatedProfile(User user);
    void updatedProfileColors(User user);
    void updatedProfileImage(User user);
    void updatedProfileBackgroundImage(User user);
    void updatedDeliveryDevice(User user);
    void searched(QueryResult result);

    /**
     * Direct messages received and sent, each as a list.
     */
    void gotDirectMessages(ResponseList<DirectMessage> directMessages);
    void gotSentDirectMessages(ResponseList<DirectMessage> directMessages);

    /**
     * Id-only results for friends and followers, with paging cursors.
     */
    void gotFriendsIDs(IDs ids);
    void gotFollowersIDs(IDs ids);

    /**
     * User list operations, delivering single lists, paged lists or paged users.
     */
    void createdUserList(UserList userList);
    void gotUserLists(PagableResponseList<UserList> userLists);
    void gotUserListStatuses(PagableResponseList<UserList> statuses);
    void deletedUserList(UserList userList);
    void gotUserListSubscriptions(PagableResponseList<UserList> userLists);
    void gotUserListMemberships(PagableResponseList<UserList> userLists);
    void gotUserListSubscribers(PagableResponseList<User> users);
    void subscribedUserList(UserList userList);
    void checkedUserListSubscription(User user);
    void unsubscribedUserList(UserList userList);
    void addedUserListMember(UserList userList);
    void gotUserListMembers(PagableResponseList<User> users);
    void checkedUserListMembership(PagableResponseList<User> users);
    void deletedUserListMember(UserList userList);
    void gotShowUserList(UserList userList);
    void updatedUserList(UserList userList);

    /**
     * Account utility results: the current rate limit status and the outcome of a test call.
     */
    void gotRateLimitStatus(RateLimitStatus status);
    void tested(boolean result);

    /**
     * Called in place of the success method when a call fails, naming the failed method.
     */
    void onException(TwitterException te, TwitterMethod method);
}
