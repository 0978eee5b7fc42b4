/*
 * Parses FAQ JSON into an HTML header string and a list of sections, each holding question/answer
 * subsections with optional image URLs and a link. load() first rewrites the bodies of up to three
 * @font-face rules in html_header to point at bundled Lato fonts, then builds a FaqSection from
 * each element of the obj array. A JSONException in load() is printed, and the fields set so far
 * are kept. The lists stay null when their array key is absent.
 */
package com.pelrorel.social_core_lib.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqContent {
	
	/**
	 * Inner, non-static class, so each section is created through an enclosing FaqContent
	 * instance.
	 */
	public class FaqSection {
		private String sectionName;
		ArrayList<FaqSubsection> subsections;
		
		public FaqSection(JSONObject json_section) throws JSONException {
			load(json_section);
		}
		
		public void load(JSONObject json_section) throws JSONException {
			// A missing section_name throws out of the constructor to the caller's loop.
			sectionName = json_section.getString("section_name");
			
			// An absent section_subsections key leaves subsections null rather than empty.
			JSONArray json_subsections = json_section.optJSONArray("section_subsections");
			if (json_subsections != null) {
				subsections = new ArrayList<FaqContent.FaqSection.FaqSubsection>();
				
				for (int i = 0; i < json_subsections.length(); i++) {
					// A malformed subsection is dropped silently and the remaining ones are still
					// read.
					try {
						FaqSubsection subsection = new FaqSubsection(json_subsections.getJSONObject(i));
						subsections.add(subsection);
					}
					catch (JSONException e) {
					}
				}
			}
		}
		
		public String getSectionName() {
			return sectionName;
		}
		
		public ArrayList<FaqSubsection> getSubsections() {
			return subsections;
		}
		
		public class FaqSubsection {
			private String question;
			private String answer;
			private ArrayList<String> images;
			private String link;
			
			FaqSubsection(JSONObject json_subsection) throws JSONException {
				load(json_subsection);
			}
			
			public void load(JSONObject json_subsection) throws JSONException {
				// Missing keys give null, not an empty string, through the null fallback.
				question = json_subsection.optString("section_question", null);
				answer = json_subsection.optString("section_answer", null);
				link = json_subsection.optString("section_link", null);
				
				JSONArray imgs = json_subsection.optJSONArray("imgs");
				if (imgs != null) {
					images = new ArrayList<String>();
					for (int i = 0; i < imgs.length(); i++) {
						// A bad element throws; the loop in FaqSection.load catches it and drops
						// the whole subsection.
						images.add(imgs.getString(i));
					}
				}
					
			}

			public String getQuestion() {
				return question;
			}

			public String getAnswer() {
				return answer;
			}

			public ArrayList<String> getImages() {
				return images;
			}

			public String getLink() {
				return link;
			}
		}
	}
	
	private String html;
	
	ArrayList<FaqSection> sections;
	
	public FaqContent(JSONObject json_faq) {
		load(json_faq);
	}

	public void load(JSONObject json_faq) {
		try {
			html = json_faq.getString("html_header");
			
			// Up to three @font-face rules are rewritten; a rule that html_header lacks is skipped
			// and the header is left as it is from that point on.
			int pos1 = html.indexOf("@font-face", 0);
			// Worked example: for "@font-face{a}", pos1=0, pos2=10 and pos3=12, so
			// substring(10,13) is "{a}" and is replaced.
			int pos2 = html.indexOf("{", pos1);
			int pos3 = html.indexOf("}", pos2);
			if (pos1 >= 0 && pos2 >= 0 && pos3 >= 0) {
				// String.replace swaps every occurrence of that exact brace block, not only the
				// one at pos2.
				html = html.replace(html.substring(pos2, pos3+1), "{font-family: \"LATO_Regular\";src: url(\"fonts/Lato-Regular.ttf\");}body {font-family: \"LATO_Regular\";}");
			}
			
			// Positions are searched again because the first rewrite changed the text length. The
			// second rule is the next @font-face after the first keyword.
			pos1 = html.indexOf("@font-face", 0);
			pos2 = html.indexOf("@font-face", pos1+"@font-face".length());
			pos3 = html.indexOf("{", pos2);
			int pos4 = html.indexOf("}", pos3);
			if (pos1 >= 0 && pos2 >= 0 && pos3 >= 0 && pos4 >= 0) {
				html = html.replace(html.substring(pos3, pos4+1), "{font-family: \"LATO_Bold\";src: url(\"fonts/Lato-Bold.ttf\");}body {font-family: \"LATO_Bold\";}");
			}
			
			pos1 = html.indexOf("@font-face", 0);
			pos2 = html.indexOf("@font-face", pos1+"@font-face".length());
			pos3 = html.indexOf("@font-face", pos2+"@font-face".length());
			pos4 = html.indexOf("{", pos3);
			int pos5 = html.indexOf("}", pos4);
			if (pos1 >= 0 && pos2 >= 0 && pos3 >= 0 && pos4 >= 0 && pos5 >= 0) {
				html = html.replace(html.substring(pos4, pos5+1), "{font-family: \"LATO_Italic\";src: url(\"fonts/Lato-Italic.ttf\");}body {font-family: \"LATO_Italic\";}");
			}

			JSONArray json_sections = json_faq.optJSONArray("obj");
			if (json_sections != null) {
				sections = new ArrayList<FaqSection>();
				
				for (int i = 0; i < json_sections.length(); i++) {
					// A section without section_name throws, which ends this loop and keeps the
					// sections already added.
					FaqSection section = new FaqSection(json_sections.getJSONObject(i));
					sections.add(section);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	public String getHtml() {
		return html;
	}
	
	public ArrayList<FaqSection> getSections() {
		return sections;
	}
}
