package com.pritevan.tablet.templates.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A user message template (/usertemplates); the one named MTSignature is the signature.
 */
public class Template implements Parcelable {
	private String templateId;
	private String email;
	private Date updated;
	private String name;
	private String body;

	public Template() {
	}

	public Template(Parcel in) {
		templateId = in.readString();
		email = in.readString();
		long time = in.readLong();
		updated = time == -1 ? null : new Date(time);
		name = in.readString();
		body = in.readString();
	}

	public boolean isSignature() {
		return "MTSignature".equalsIgnoreCase(name);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(templateId);
		out.writeString(email);
		out.writeLong(updated == null ? -1 : updated.getTime());
		out.writeString(name);
		out.writeString(body);
	}

	public static final Parcelable.Creator<Template> CREATOR = new Parcelable.Creator<Template>() {
		@Override
		public Template createFromParcel(Parcel source) {
			return new Template(source);
		}

		@Override
		public Template[] newArray(int size) {
			return new Template[size];
		}
	};

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
