/* Stand-in of the outside library's class, written for this project from its callers: the IWM server (a notification and questionnaire service) as plain local files; questions are read from an XML file, answers and fetch notifications are appended to a file. */
package com.ibm.cic.common.core.iwm.internal.util;

import com.ibm.cic.common.core.definitions.CommonDef;
import com.ibm.cic.common.core.iwm.internal.model.IwmRepository;
import com.ibm.cic.common.core.iwm.internal.model.MultipleChoiceQuestion;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IwmUtils {

	public static final String SOURCE_ID = "iwm.sourceId"; //$NON-NLS-1$
	public static final String QUESTIONS_URL = "iwm.questionsUrl"; //$NON-NLS-1$
	public static final String ANSWERS_URL = "iwm.answersUrl"; //$NON-NLS-1$

	/** repository.config of http repositories, read once per location. */
	private static final Map<String, Properties> httpConfigs = new HashMap<String, Properties>();

	/** The offering's repository as an IwmRepository when its repository.config names both IWM addresses, else null. */
	public static IwmRepository getIwmRepository(RepositoryGroup group, IOffering offering) {
		IRepository repo = offering == null ? null : offering.getRepository();
		if (repo == null) {
			return null;
		}
		if (repo instanceof IwmRepository) {
			return (IwmRepository) repo;
		}
		String loc = repo.getLocationStr();
		if (loc == null) {
			return null;
		}
		Properties config = readConfig(loc);
		String questions = config.getProperty(QUESTIONS_URL, "").trim(); //$NON-NLS-1$
		String answers = config.getProperty(ANSWERS_URL, "").trim(); //$NON-NLS-1$
		if (questions.length() == 0 || answers.length() == 0) {
			return null;
		}
		Handler h = new Handler(repo, config.getProperty(SOURCE_ID), resolve(loc, questions), resolve(loc, answers));
		return (IwmRepository) Proxy.newProxyInstance(IwmRepository.class.getClassLoader(),
				new Class[] { IwmRepository.class }, h);
	}

	private static Properties readConfig(String loc) {
		boolean http = FileUtil.isHttp(loc);
		synchronized (httpConfigs) {
			if (http && httpConfigs.containsKey(loc)) {
				return httpConfigs.get(loc);
			}
		}
		Properties p = new Properties();
		try {
			InputStream in = FileUtil.openStream(loc + "/repository.config"); //$NON-NLS-1$
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// no readable repository.config: no IWM addresses
		} catch (RuntimeException e) {
			// e.g. a cancelled credential prompt
		}
		if (http) {
			synchronized (httpConfigs) {
				httpConfigs.put(loc, p);
			}
		}
		return p;
	}

	/** A relative path is taken relative to the folder of a local repository. */
	private static String resolve(String repoLoc, String address) {
		if (address.indexOf(':') > 1 || new File(address).isAbsolute() || FileUtil.isHttp(repoLoc)) {
			return address;
		}
		return new File(FileUtil.toFile(repoLoc), address).getPath();
	}

	/**
	 * Reads the questions file and returns, for each requested source id that the file lists, its
	 * questions (MultipleChoiceQuestion, in file order); a source the file does not list has no entry.
	 */
	public static Map<String, List<MultipleChoiceQuestion>> fetchNurtureQuestions(String url, List sources) {
		Map<String, List<MultipleChoiceQuestion>> result = new LinkedHashMap<String, List<MultipleChoiceQuestion>>();
		Element root;
		try {
			InputStream in = FileUtil.openStream(url);
			try {
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			System.err.println("IWM questions not readable: " + url + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			return result;
		}
		NodeList srcs = root.getElementsByTagName("source"); //$NON-NLS-1$
		for (int i = 0; i < srcs.getLength(); i++) {
			Element src = (Element) srcs.item(i);
			String id = src.getAttribute("id").trim(); //$NON-NLS-1$
			if (!sources.contains(id)) {
				continue;
			}
			List<MultipleChoiceQuestion> list = result.get(id);
			if (list == null) {
				list = new ArrayList<MultipleChoiceQuestion>();
				result.put(id, list);
			}
			NodeList qs = src.getElementsByTagName("question"); //$NON-NLS-1$
			for (int j = 0; j < qs.getLength(); j++) {
				list.add(readQuestion((Element) qs.item(j)));
			}
		}
		return result;
	}

	private static MultipleChoiceQuestion readQuestion(Element q) {
		String name = q.getAttribute("name"); //$NON-NLS-1$
		String text = q.getAttribute("text"); //$NON-NLS-1$
		int type = q.hasAttribute("type") ? Integer.parseInt(q.getAttribute("type").trim()) : 0; //$NON-NLS-1$ //$NON-NLS-2$
		MultipleChoiceQuestion mcq = new MultipleChoiceQuestion(name, type, text, attr(q, "value", text)); //$NON-NLS-1$
		NodeList as = q.getElementsByTagName("answer"); //$NON-NLS-1$
		for (int k = 0; k < as.getLength(); k++) {
			Element a = (Element) as.item(k);
			String at = a.getAttribute("text"); //$NON-NLS-1$
			MultipleChoiceQuestion other = null;
			if (a.hasAttribute("other")) { //$NON-NLS-1$
				// an "other" answer: a free-text question whose single answer is the field's initial text
				other = new MultipleChoiceQuestion(name + ".other", MultipleChoiceQuestion.TEXT, at, at); //$NON-NLS-1$
				other.getAnswers().add(new MultipleChoiceQuestion.LocaleSupport(null, a.getAttribute("other"), "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			mcq.getAnswers().add(new MultipleChoiceQuestion.LocaleSupport(other, at, attr(a, "value", at))); //$NON-NLS-1$
		}
		if (type == MultipleChoiceQuestion.TEXT && mcq.getAnswers().isEmpty()) {
			mcq.getAnswers().add(new MultipleChoiceQuestion.LocaleSupport(null, "", "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return mcq;
	}

	private static String attr(Element e, String name, String def) {
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	/** Appends the message and a line end to the file at url (a path or file: URL). */
	public static synchronized void sendMessage(String url, String xml) {
		File f = FileUtil.toFile(url);
		try {
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			Writer w = new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8"); //$NON-NLS-1$
			try {
				w.write(xml);
				w.write(CommonDef.EOL);
			} finally {
				w.close();
			}
		} catch (IOException e) {
			System.err.println("IWM message not written to " + url + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	static String notification(String kind, IOffering offering, String message, String status, long size,
			long totalSize, String source, Properties properties) {
		StringBuffer b = new StringBuffer("<notification"); //$NON-NLS-1$
		attr(b, "kind", kind); //$NON-NLS-1$
		attr(b, "message", message); //$NON-NLS-1$
		attr(b, "source", source); //$NON-NLS-1$
		attr(b, "offeringId", offering.getIdentity() == null ? null : offering.getIdentity().getId()); //$NON-NLS-1$
		attr(b, "offeringVersion", String.valueOf(offering.getVersion())); //$NON-NLS-1$
		attr(b, "offeringName", offering.getName()); //$NON-NLS-1$
		if (status != null) {
			attr(b, "status", status); //$NON-NLS-1$
			attr(b, "size", String.valueOf(size)); //$NON-NLS-1$
			attr(b, "totalSize", String.valueOf(totalSize)); //$NON-NLS-1$
		}
		if (properties != null) {
			for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
				attr(b, key, properties.getProperty(key));
			}
		}
		return b.append("/>").toString(); //$NON-NLS-1$
	}

	private static void attr(StringBuffer b, String name, String value) {
		if (value == null) {
			return;
		}
		b.append(' ').append(name).append("=\""); //$NON-NLS-1$
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break; //$NON-NLS-1$
			case '<': b.append("&lt;"); break; //$NON-NLS-1$
			case '"': b.append("&quot;"); break; //$NON-NLS-1$
			default: b.append(c);
			}
		}
		b.append('"');
	}

	/** Backs an IwmRepository: its own members here, every IRepository member goes to the wrapped repository. */
	private static class Handler implements InvocationHandler {
		final IRepository repo;
		final String source, questions, answers;

		Handler(IRepository repo, String source, String questions, String answers) {
			this.repo = repo;
			this.source = source;
			this.questions = questions;
			this.answers = answers;
		}

		public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
			String n = m.getName();
			if (m.getDeclaringClass() == IwmRepository.class) {
				if (n.equals("getOfferingSourceId")) { //$NON-NLS-1$
					return source;
				} else if (n.equals("getNurturingQuestionsUrl")) { //$NON-NLS-1$
					return questions;
				} else if (n.equals("getNotifyNurtureAnswersUrl")) { //$NON-NLS-1$
					return answers;
				} else if (n.equals("notifyBeginFetch")) { //$NON-NLS-1$
					sendMessage(answers, notification("begin", (IOffering) a[0], (String) a[1], null, 0, 0, source, //$NON-NLS-1$
							(Properties) a[2]));
				} else {
					sendMessage(answers, notification("complete", (IOffering) a[0], (String) a[1], (String) a[2], //$NON-NLS-1$
							((Long) a[3]).longValue(), ((Long) a[4]).longValue(), source, (Properties) a[5]));
				}
				return null;
			}
			if (n.equals("equals") && a != null && a.length == 1) { //$NON-NLS-1$
				Object o = a[0];
				return Boolean.valueOf(o != null && Proxy.isProxyClass(o.getClass())
						&& Proxy.getInvocationHandler(o) instanceof Handler
						&& repo.equals(((Handler) Proxy.getInvocationHandler(o)).repo));
			}
			if (n.equals("hashCode") && a == null) { //$NON-NLS-1$
				return Integer.valueOf(repo.hashCode());
			}
			try {
				return m.invoke(repo, a);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}
}
