// Stand-in for JTwitter, which is not served here: only what the app calls (login check,
// status update, reply, look-up and retweet). Statuses are kept in memory, where a test reads
// them with getTimeline(); the tweets shown in the app come from the server replacement's
// search feed, so getStatus of an unknown id answers a Status with just that id.
package winterwell.jtwitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Twitter {
	private static final List<Status> sTimeline = Collections.synchronizedList(new ArrayList<Status>());
	private static final AtomicLong sNextId = new AtomicLong(900000000000000001L);

	private OAuthSignpostClient mClient;

	public Twitter(String name, OAuthSignpostClient client) {
		// name is ignored here; JTwitter uses it as the user's screen name.
		mClient = client;
	}

	public boolean isValidLogin() {
		return mClient != null && mClient.hasAccessTokens();
	}

	public Status updateStatus(String statusText) {
		return updateStatus(statusText, null);
	}

	public Status updateStatus(String statusText, Number inReplyToStatusId) {
		return post(statusText, inReplyToStatusId, null);
	}

	public Status getStatus(Number id) {
		synchronized (sTimeline) {
			for (Status s : sTimeline) {
				if (s.id.longValue() == id.longValue())
					return s;
			}
		}
		return new Status(id.longValue(), null, null, null);
	}

	public Status retweet(Status tweet) {
		return post(tweet.text, null, tweet);
	}

	private Status post(String text, Number inReplyTo, Status retweeted) {
		// Only the login is checked; Twitter would also refuse a duplicate status, which is stored
		// here like any other.
		if (!isValidLogin())
			throw new IllegalStateException("Not logged in to Twitter");
		Status s = new Status(sNextId.getAndIncrement(), text, inReplyTo, retweeted);
		sTimeline.add(s);
		return s;
	}

	/** Every status posted or retweeted through the stand-in, oldest first (for tests). */
	public static List<Status> getTimeline() {
		return sTimeline;
	}
}
