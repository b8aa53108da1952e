/*
 * Part of the replacement server (see ReplacementServer): the community web pages under "/web/" in their
 * plainest form (menus, tabs, groups, posts, challenges, stats, the ads consent form, the open_page.php
 * redirect), and the pages the links in the server's mails open (activation, password reset, e-mail
 * change). A "token" query parameter that matches no account answers 401, as the app expects.
 */
package com.solberix.tracker.server;

import com.solberix.tracker.server.ReplacementServer.Call;
import com.solberix.tracker.server.Store.User;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebPages {

    private final Store store;

    WebPages(Store store) {
        this.store = store;
    }

    void handle(Call c) throws Exception {
        String name = c.path.length() <= 5 ? "" : c.path.substring(5);
        synchronized (store) {
            if (name.equals("activate.php") || name.equals("password_reset.php") || name.equals("email_change.php")) {
                mailLink(c, name.substring(0, name.length() - 4));
                return;
            }
            String token = c.param("token");
            User user = store.userByToken(token);
            if (token != null && !token.isEmpty() && user == null) {
                c.html(401, page("Please log in again", "<p>Your session has ended.</p>"
                        + "<p><a href=\"ptracker://login_in\">Log in</a></p>"));
                return;
            }
            boolean moderator = "1".equals(c.param("for_moderator")) || "1".equals(c.param("can_moderate"));
            switch (name) {
                case "":
                    c.html(200, page("Community", "<ul>" + item("menu.php", "Menu") + item("following.php", "Following")
                            + item("group_menu.php", "Groups") + item("chats.php", "Chats")
                            + item("health_home2.php", "Health challenges") + "</ul>"));
                    break;
                case "menu.php":
                    String color = c.param("color") == null ? "" : " style=\"color:#" + esc(c.param("color")) + "\"";
                    c.html(200, page("Menu", "<ul" + color + ">" + item("following.php", "Following")
                            + item("group_menu.php", "Groups") + item("chats.php", "Chats")
                            + item("health_menu.php", "Health") + (user == null ? item("ptracker://login_in_or_sign_up", "Log in")
                            : item("profile.php?user_id=" + user.id, "Profile")) + item("more_menu.php", "More")
                            + (moderator ? item("abuse_report.php", "Abuse reports") : "") + "</ul>"));
                    break;
                case "more_menu.php":
                    c.html(200, page("More", "<ul>" + item("community-guidelines", "Community guidelines")
                            + (user == null ? "" : item("ptracker://logout", "Log out")) + "</ul>"));
                    break;
                case "health_menu.php":
                    c.html(200, page("Health", "<ul>" + item("health_home2.php", "Challenges")
                            + item("challenge_feed.php", "Challenge feed") + "</ul>"));
                    break;
                case "following.php":
                case "chats.php":
                case "group_menu.php":
                    tab(c, name, user);
                    break;
                case "group.php":
                    group(c);
                    break;
                case "health_home.php":
                case "health_home2.php":
                case "challenge_feed.php":
                    JSONArray challenges = store.content.getJSONArray("challenges");
                    StringBuilder list = new StringBuilder("<ul>");
                    for (int i = 0; i < challenges.length(); i++) {
                        JSONObject challenge = challenges.getJSONObject(i);
                        list.append(item("challenge.php?challenge_id=" + challenge.getInt("id"), challenge.getString("title")));
                    }
                    c.html(200, page("Health challenges", list + "</ul>"));
                    break;
                case "challenge.php":
                    challenge(c, user);
                    break;
                case "abuse_report.php":
                    c.html(moderator ? 200 : 403, page("Abuse reports", moderator ? "<p>No open reports.</p>" : "<p>For moderators only.</p>"));
                    break;
                case "switch_account.php":
                    c.redirect(store.base + "/web/menu.php?for_moderator=" + ("1".equals(c.param("for_moderator")) ? "1" : "0"));
                    break;
                case "open_page.php":
                    openPage(c);
                    break;
                case "ptsocial_stats.php":
                    c.html(200, page("Community", "<p>" + store.users.size() + " members, " + store.posts.size() + " posts, "
                            + store.replies.size() + " replies.</p><p><a href=\"ptracker://join_patron\">Become a patron to join</a></p>"));
                    break;
                case "consent.php":
                    consent(c);
                    break;
                case "profile.php":
                    profile(c);
                    break;
                case "post.php":
                case "answer.php":
                case "comment.php":
                    post(c);
                    break;
                case "community-guidelines":
                    c.html(200, page("Community guidelines", "<p>" + esc(store.content.getString("community_guidelines")) + "</p>"));
                    break;
                default:
                    c.html(404, page("Not found", "<p>There is no page " + esc(name) + ".</p>"));
            }
        }
    }

    private void tab(Call c, String name, User user) throws Exception {
        String kind = name.substring(0, name.indexOf(name.equals("group_menu.php") ? "_menu" : "."));
        String title = kind.equals("group") ? "Groups" : kind.equals("chats") ? "Chats" : "Following";
        StringBuilder body = new StringBuilder();
        if ("1".equals(c.param("show_onboarding"))) {
            body.append("<p>Welcome! <a href=\"ptracker://hide_").append(kind.equals("group") ? "groups" : kind)
                    .append("_onboarding\">Got it</a></p>");
        }
        if (user == null || "1".equals(c.param("logged_out"))) {
            body.append("<p><a href=\"ptracker://login_in_or_sign_up\">Log in or sign up</a> to take part.</p>");
        } else if (kind.equals("group")) {
            JSONArray groups = store.content.getJSONArray("groups");
            body.append("<ul>");
            for (int i = 0; i < groups.length(); i++) {
                body.append(item("group.php?group_id=" + groups.getJSONObject(i).getLong("id"), groups.getJSONObject(i).getString("name")));
            }
            body.append("</ul>");
        } else if (kind.equals("chats")) {
            body.append("<p>No chats yet.</p>");
        } else {
            body.append(postList(null));
        }
        c.html(200, page(title, body.toString()));
    }

    private String postList(String groupId) throws Exception {
        StringBuilder list = new StringBuilder("<ul>");
        for (int i = store.posts.size() - 1; i >= 0; i--) {
            JSONObject post = store.posts.get(i);
            if (groupId == null || groupId.equals(Long.toString(post.getLong("group_id")))) {
                list.append(item("post.php?post_id=" + post.getLong("id"), post.getString("title")));
            }
        }
        return list.length() == 4 ? "<p>No posts yet.</p>" : list + "</ul>";
    }

    private void group(Call c) throws Exception {
        JSONArray groups = store.content.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (Long.toString(group.getLong("id")).equals(c.param("group_id"))) {
                c.html(200, page(group.getString("name"), postList(c.param("group_id"))));
                return;
            }
        }
        c.html(404, page("Not found", "<p>No such group.</p>"));
    }

    private void challenge(Call c, User user) throws Exception {
        JSONArray challenges = store.content.getJSONArray("challenges");
        for (int i = 0; i < challenges.length(); i++) {
            JSONObject challenge = challenges.getJSONObject(i);
            int id = challenge.getInt("id");
            if (Integer.toString(id).equals(c.param("challenge_id"))) {
                if (user != null && "join".equals(c.param("action"))) {
                    user.joinedChallenges.add(id);
                }
                String action = user == null ? "<a href=\"ptracker://login_in_or_sign_up\">Log in to join</a>"
                        : user.joinedChallenges.contains(id) ? "You joined this challenge."
                        : "<a href=\"challenge.php?challenge_id=" + id + "&action=join\">Join</a>";
                c.html(200, page(challenge.getString("title"), "<p>" + esc(challenge.getString("description")) + "</p><p>" + action + "</p>"));
                return;
            }
        }
        c.html(404, page("Not found", "<p>No such challenge.</p>"));
    }

    /** A push notification's data opens the page it is about. */
    private void openPage(Call c) throws Exception {
        String target = "menu.php";
        if (c.param("post_id") != null) target = "post.php?post_id=" + c.param("post_id");
        else if (c.param("user_id") != null) target = "profile.php?user_id=" + c.param("user_id");
        else if (c.param("challenge_id") != null) target = "challenge.php?challenge_id=" + c.param("challenge_id");
        else if (c.param("conversation_id") != null) target = "chats.php";
        c.redirect(store.base + "/web/" + target);
    }

    private void consent(Call c) throws Exception {
        if (c.param("consent_yes") != null || c.param("consent_no") != null || c.param("dismiss_consent") != null) {
            c.html(200, page("Thank you", "<p>Your choice is saved.</p><p><a href=\"consent.php?dismiss_consent=1\">Close</a></p>"));
            return;
        }
        String[] names = c.param("names") == null ? new String[0] : c.param("names").split(",");
        String[] urls = c.param("policy_urls") == null ? new String[0] : c.param("policy_urls").split(",");
        StringBuilder list = new StringBuilder("<ul>");
        for (int i = 0; i < names.length; i++) {
            list.append(i < urls.length ? item(urls[i], names[i]) : "<li>" + esc(names[i]) + "</li>");
        }
        c.html(200, page("Your data and ads", "<p>Can our partners use your data to show you ads that suit you?</p>" + list
                + "</ul><p><a href=\"consent.php?consent_yes=1\">Yes</a> <a href=\"consent.php?consent_no=1\">No</a> "
                + "<a href=\"consent.php?dismiss_consent=1\">Close</a></p>"));
    }

    private void profile(Call c) throws Exception {
        for (User user : store.users.values()) {
            if (Long.toString(user.id).equals(c.param("user_id"))) {
                int posts = 0;
                for (JSONObject post : store.posts) {
                    if (post.getJSONObject("user").getLong("id") == user.id) posts++;
                }
                c.html(200, page(user.displayName(), "<p>" + posts + " posts</p>"));
                return;
            }
        }
        c.html(404, page("Not found", "<p>No such member.</p>"));
    }

    private void post(Call c) throws Exception {
        for (JSONObject post : store.posts) {
            if (Long.toString(post.getLong("id")).equals(c.param("post_id"))) {
                StringBuilder body = new StringBuilder("<ul>");
                for (JSONObject reply : store.replies) {
                    JSONObject item = reply.has("answer") ? reply.getJSONObject("answer") : reply.getJSONObject("comment");
                    if (item.getLong("post_id") == post.getLong("id")) {
                        body.append("<li>").append(esc(item.getString("content"))).append("</li>");
                    }
                }
                c.html(200, page(post.getString("title"), body + "</ul>"));
                return;
            }
        }
        c.html(404, page("Not found", "<p>No such post.</p>"));
    }

    /** The pages the links in the server's mails open. */
    private void mailLink(Call c, String purpose) throws Exception {
        Object[] what = store.mailCodes.get(c.param("code") == null ? "" : c.param("code"));
        if (what == null || !purpose.equals(what[0])) {
            c.html(404, page("Link expired", "<p>This link is not valid any more.</p>"));
            return;
        }
        User user = (User) what[1];
        if (purpose.equals("activate")) {
            user.active = true;
            store.mailCodes.remove(c.param("code"));
            c.html(200, page("Account activated", "<p>" + esc(user.email) + " is active. You can log in now.</p>"));
            return;
        }
        String field = purpose.equals("password_reset") ? "password" : "email";
        String value = c.method.equals("POST") ? c.param(field) : null;
        String problem = null;
        if (value != null) {
            if (field.equals("password") && value.length() < 4) {
                problem = "The password needs at least 4 characters.";
            } else if (field.equals("email") && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                problem = "This is not an e-mail address.";
            } else if (field.equals("email") && store.userByEmail(value) != null) {
                problem = "This e-mail address already has an account.";
            } else {
                if (field.equals("password")) user.password = value;
                else user.email = value.trim();
                store.mailCodes.remove(c.param("code"));
                c.html(200, page("Saved", "<p>Your new " + (field.equals("password") ? "password" : "e-mail address") + " is saved.</p>"));
                return;
            }
        }
        c.html(problem == null ? 200 : 422, page(field.equals("password") ? "Choose a new password" : "Choose a new e-mail address",
                (problem == null ? "" : "<p>" + problem + "</p>") + "<form method=\"post\" action=\"" + purpose + ".php?code="
                        + esc(c.param("code")) + "\"><input name=\"" + field + "\" type=\"" + (field.equals("password") ? "password" : "email")
                        + "\"><button type=\"submit\">Save</button></form>"));
    }

    private static String item(String href, String text) {
        return "<li><a href=\"" + esc(href) + "\">" + esc(text) + "</a></li>";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
