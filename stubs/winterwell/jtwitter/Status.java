// Stand-in for JTwitter's Status, which is not served here: only what the app and the stand-in
// Twitter use, a tweet's id, text, the tweet it replies to and the original of a retweet.
package winterwell.jtwitter;

public class Status {
	public final Long id;
	public final String text;
	public final Number inReplyToStatusId;
	public final Status retweeted;

	Status(Long id, String text, Number inReplyToStatusId, Status retweeted) {
		this.id = id;
		this.text = text;
		this.inReplyToStatusId = inReplyToStatusId;
		this.retweeted = retweeted;
	}

	@Override
	public String toString() {
		return id + ": " + text;
	}
}
