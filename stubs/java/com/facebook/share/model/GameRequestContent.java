// Stand-in for the Facebook SDK's GameRequestContent: what a game request says and whom it goes to.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public class GameRequestContent
{
	public enum ActionType { SEND, ASKFOR, TURN }

	private final Builder b;

	private GameRequestContent(Builder builder) { b = builder; }

	public String getTitle() { return b.title; }
	public String getMessage() { return b.message; }
	public List<String> getRecipients() { return b.recipients; }
	public ActionType getActionType() { return b.actionType; }
	public String getObjectId() { return b.objectId; }
	public String getData() { return b.data; }

	public static class Builder
	{
		private String title, message, objectId, data;
		private List<String> recipients = new ArrayList<>();
		private ActionType actionType;

		public Builder setTitle(String title) { this.title = title; return this; }
		public Builder setMessage(String message) { this.message = message; return this; }
		public Builder setRecipients(List<String> recipients) { this.recipients = new ArrayList<>(recipients); return this; }
		public Builder setActionType(ActionType actionType) { this.actionType = actionType; return this; }
		public Builder setObjectId(String objectId) { this.objectId = objectId; return this; }
		public Builder setData(String data) { this.data = data; return this; }

		public GameRequestContent build() { return new GameRequestContent(this); }
	}
}
