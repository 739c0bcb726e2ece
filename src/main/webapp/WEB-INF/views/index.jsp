<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>sinoimage-cache monitor</title></head>
<body>
<h1>缓存节点监控</h1>
<p>节点状态：${state}</p>
<p>JVM 内存：${jvm_Memory_use} MB / ${jvm_Memory_max} MB，运行时间：${run_time}</p>
<h2>同步信息</h2>
<table id="sync" border="1"><tr><th>影像类型</th><th>未同步批次数</th><th>批次总数</th><th></th></tr></table>
<h2>任务线程</h2>
<table id="jobs" border="1"><tr><th>线程</th><th>名称</th><th>状态</th></tr></table>
<script>
function grid(url, table, columns) {
  fetch(url).then(function (r) { return r.json(); }).then(function (data) {
    data.rows.forEach(function (row) {
      var tr = document.getElementById(table).insertRow();
      columns(row.cell).forEach(function (html) { tr.insertCell().innerHTML = html; });
    });
  });
}
grid('getSyncInfo.action?page=1&rp=50', 'sync', function (c) {
  return [c.iclsId, c.imgAmount, c.spareOne,
    '<a href="selectBatch.action?icls_id=' + c.iclsId + '">未同步</a> <a href="selectAllBatch.action?icls_id=' + c.iclsId + '">全部</a>'];
});
grid('getJobs.action?page=1&rp=50', 'jobs', function (c) { return [c.threadId, c.taskName, c.runState]; });
</script>
</body>
</html>
