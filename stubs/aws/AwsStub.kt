// Stand-in for AWS Auto Scaling and EC2, for local runs and tests only (not part of the service's
// jar). One HTTP server on 127.0.0.1 answers the AWS query protocol for the calls that
// AWSCloudManager makes: DescribeAutoScalingGroups, CreateOrUpdateTags, DeleteTags and
// TerminateInstances. The groups, their instances and tags live in memory; the fleet is read at
// start from the second argument, e.g. "web=3,worker=2,empty=0", and each instance gets a new id.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class Group(val name: String, val instances: MutableList<String>, val tags: MutableMap<String, String>)

fun main(args: Array<String>) {
    val groups = args[1].split(",").filter { it.isNotBlank() }.map { it.split("=") }.associate { (name, size) ->
        name to Group(name, MutableList(size.toInt()) { "i-" + UUID.randomUUID().toString().takeLast(17) }, sortedMapOf())
    }
    /**
     * This server checks no request signature and accepts any credentials, whereas AWS rejects
     * requests whose signature does not verify.
     */
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", args[0].toInt()), 0)
    server.createContext("/") { exchange ->
        val params = exchange.requestBody.reader().readText().split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val (status, body) = synchronized(groups) { handle(groups, params) }
        println("${params["Action"]} -> $status")
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/xml")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    println("AWS stand-in listening on ${server.address} with groups ${groups.keys}")
}

fun handle(groups: Map<String, Group>, params: Map<String, String>): Pair<Int, String> {
    // "Name.1", "Name.2", ... as a list of values
    fun values(prefix: String) = generateSequence(1) { it + 1 }.map { params["$prefix.$it"] }.takeWhile { it != null }.map { it!! }.toList()
    // "Tags.member.1.Key", "Tags.member.1.Value", ... as a list of Key/Value/ResourceId maps
    fun structs(prefix: String) = generateSequence(1) { it + 1 }
        .map { n -> params.filterKeys { it.startsWith("$prefix.$n.") }.mapKeys { it.key.removePrefix("$prefix.$n.") } }
        .takeWhile { it.isNotEmpty() }.toList()
    val action = params["Action"]
    return when (action) {
        "DescribeAutoScalingGroups" -> {
            val names = values("AutoScalingGroupNames.member")
            // All matching groups come back in one page with no NextToken, and MaxRecords is
            // ignored; AWS Auto Scaling pages long results.
            val found = if (names.isEmpty()) groups.values else names.mapNotNull { groups[it] }
            200 to autoScalingResponse(action, found.joinToString("", "<AutoScalingGroups>", "</AutoScalingGroups>") { group ->
                "<member><AutoScalingGroupName>${xml(group.name)}</AutoScalingGroupName><Instances>" +
                    group.instances.joinToString("") { "<member><InstanceId>$it</InstanceId><LifecycleState>InService</LifecycleState></member>" } +
                    "</Instances><Tags>" + group.tags.entries.joinToString("") {
                        "<member><Key>${xml(it.key)}</Key><Value>${xml(it.value)}</Value><ResourceId>${xml(group.name)}</ResourceId>" +
                            "<ResourceType>auto-scaling-group</ResourceType><PropagateAtLaunch>true</PropagateAtLaunch></member>"
                    } + "</Tags></member>"
            })
        }
        "CreateOrUpdateTags", "DeleteTags" -> {
            val tags = structs("Tags.member")
            val unknown = tags.map { it["ResourceId"] }.firstOrNull { it !in groups }
            if (unknown != null) {
                400 to "<ErrorResponse><Error><Type>Sender</Type><Code>ValidationError</Code><Message>AutoScalingGroup name not found - ${xml(unknown.toString())}</Message></Error><RequestId>${UUID.randomUUID()}</RequestId></ErrorResponse>"
            } else {
                tags.forEach {
                    val group = groups.getValue(it.getValue("ResourceId"))
                    if (action == "DeleteTags") group.tags.remove(it["Key"]) else group.tags[it.getValue("Key")] = it["Value"] ?: ""
                }
                200 to autoScalingResponse(action, "")
            }
        }
        "TerminateInstances" -> {
            val ids = values("InstanceId")
            val unknown = ids.firstOrNull { id -> groups.values.none { id in it.instances } }
            if (unknown != null) {
                400 to "<Response><Errors><Error><Code>InvalidInstanceID.NotFound</Code><Message>The instance ID '${xml(unknown)}' does not exist</Message></Error></Errors><RequestID>${UUID.randomUUID()}</RequestID></Response>"
            } else {
                // Terminated instances leave their group for good, so the group shrinks. Real Auto
                // Scaling launches replacements to keep the desired capacity.
                groups.values.forEach { it.instances.removeAll(ids) }
                200 to "<TerminateInstancesResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><requestId>${UUID.randomUUID()}</requestId><instancesSet>" +
                    ids.joinToString("") { "<item><instanceId>$it</instanceId><currentState><code>32</code><name>shutting-down</name></currentState><previousState><code>16</code><name>running</name></previousState></item>" } +
                    "</instancesSet></TerminateInstancesResponse>"
            }
        }
        else -> 400 to "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code><Message>Unsupported action ${xml(action.toString())}</Message></Error><RequestId>${UUID.randomUUID()}</RequestId></ErrorResponse>"
    }
}

fun autoScalingResponse(action: String, result: String) =
    "<${action}Response xmlns=\"http://autoscaling.amazonaws.com/doc/2011-01-01/\"><${action}Result>$result</${action}Result>" +
        "<ResponseMetadata><RequestId>${UUID.randomUUID()}</RequestId></ResponseMetadata></${action}Response>"

fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
